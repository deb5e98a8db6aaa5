package uts.sdk.modules.zsFilePicker

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import java.io.File
import java.net.URLConnection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Serves the files that the user names, as the system picker's documents provider does: display
 * name, size, type and the bytes of the real file. A URI's path is the file's own path.
 */
class ExampleDocumentsProvider : ContentProvider() {
	override fun onCreate() = true

	override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
		val file = File(uri.path!!)
		val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
		cursor.addRow(arrayOf<Any>(file.name, file.length()))
		return cursor
	}

	override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.path)

	override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
		ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

	override fun insert(uri: Uri, values: ContentValues?): Uri? = null

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

/**
 * Plays the host that loads the plug-in, under Robolectric: it hands the runtime stand-in a running
 * activity and its results, and plays the system document picker that the plug-in starts.
 */
object PickerHost {
	const val AUTHORITY = "uni.UNIB094B31.example.documents"
	lateinit var activity: Activity

	fun start() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		Robolectric.setupContentProvider(ExampleDocumentsProvider::class.java, AUTHORITY)
		// Registers the picker for the intents that the plug-in starts, so that they resolve.
		val picker = ComponentName(activity.packageName, "ExampleDocumentPicker")
		val filter = IntentFilter(Intent.ACTION_OPEN_DOCUMENT)
		filter.addAction(Intent.ACTION_GET_CONTENT)
		filter.addCategory(Intent.CATEGORY_OPENABLE)
		filter.addDataType("*/*")
		shadowOf(activity.packageManager).addActivityIfNotPresent(picker)
		shadowOf(activity.packageManager).addIntentFilterForActivity(picker, filter)
		UTSAndroid.attach(activity)
	}

	fun uriOf(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()

	/** Runs the main looper, while the "io" thread works, until [done]. */
	fun idleUntil(done: () -> Boolean) {
		val deadline = System.currentTimeMillis() + 10_000
		while (true) {
			shadowOf(Looper.getMainLooper()).idle()
			if (done()) return
			check(System.currentTimeMillis() < deadline) { "timed out" }
			Thread.sleep(5)
		}
	}

	/** Waits until the work handed to the "io" thread so far is done. */
	fun flushIo() {
		val latch = CountDownLatch(1)
		UTSAndroid.getDispatcher("io").async({ latch.countDown() }, null)
		latch.await(10, TimeUnit.SECONDS)
		shadowOf(Looper.getMainLooper()).idle()
	}

	/** The next picker that the plug-in started and that is not answered yet. */
	fun startedPicker(): IntentForResult {
		shadowOf(Looper.getMainLooper()).idle()
		return shadowOf(activity).nextStartedActivityForResult ?: error("no picker started")
	}

	/** Answers [picker] with [uris]; with none, as a user who backs out. */
	fun reply(picker: IntentForResult, uris: List<Uri>, resultCode: Int = if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK) {
		val data = when (uris.size) {
			0 -> null
			1 -> Intent().setData(uris[0])
			else -> Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
		}
		UTSAndroid.dispatchActivityResult(picker.requestCode, resultCode, data)
	}

	/** Answers the picker that the plug-in started and gives its intent. */
	fun answer(uris: List<Uri>, resultCode: Int = if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK): Intent {
		val picker = startedPicker()
		reply(picker, uris, resultCode)
		return picker.intent
	}
}
