/*
 * Drives one pick the way a page would. Options are read from -D system properties and passed to
 * pickFileByJs. Each picker that the plug-in starts is answered with the same content URIs, and
 * every callback prints what it receives. Once complete has fired, the copied paths go to
 * cleanupPickedFilesByJs, and the run reports whether each copy and its batch folder are gone.
 * PickerHost.start must run first, because the replies go through the activity it attaches.
 */
package uts.sdk.modules.zsFilePicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.toString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: a page that calls pickFileByJs, then cleanupPickedFilesByJs, with the host and the
 * system picker played by PickerHost. Run alone, with the options as -D values:
 * mvn -q test -Dtest=PickFileExample -Dfiles=a.pdf,b.txt -DallowedExtensions=pdf
 */
@RunWith(RobolectricTestRunner::class)
class PickFileExample {
	/**
	 * Returns null when the property is absent, so that option stays unset. Blank items are
	 * dropped, so -Dfiles= gives an empty array rather than null.
	 */
	private fun list(name: String): UTSArray<String>? =
		System.getProperty(name)?.split(",")?.filter { it.isNotBlank() }?.let { items -> UTSArray<String>().apply { addAll(items) } }

	private fun printing(label: String, then: (Any?) -> Unit = {}) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			println("$label: ${describe(args.firstOrNull())}")
			then(args.firstOrNull())
			return null
		}
	}

	/**
	 * toString(10) prints a whole count without a fraction, so 2.0 shows as 2.
	 */
	private fun describe(result: Any?): String = when (result) {
		is FilePickerSuccess -> "strategy=${result.strategy} rejectedCount=${result.rejectedCount.toString(10)}" +
			" validationRejectedCount=${result.validationRejectedCount.toString(10)}" +
			" copyFailedCount=${result.copyFailedCount.toString(10)} warningMessage=${result.warningMessage}" +
			result.files.joinToString("") { "\n  ${it.name} path=${it.path} size=${it.size.toString(10)} mimeType=${it.mimeType}" }
		is FilePickerFail -> "code=${result.code} message=${result.message}"
		else -> result.toString()
	}

	@Test
	fun run() {
		PickerHost.start()
		// With no files the list is empty, and reply treats an empty list as backing out, so the
		// pick ends in a fail.
		val uris = (list("files") ?: UTSArray()).map { PickerHost.uriOf(File(it)) }
		var completed: Any? = null
		val options = FilePickerOptionsJSONObject()
		options.multiple = System.getProperty("multiple")?.toBoolean()
		options.maxCount = System.getProperty("maxCount")?.toInt()
		options.mimeTypes = list("mimeTypes")
		options.allowedExtensions = list("allowedExtensions")
		options.androidStrategy = System.getProperty("androidStrategy")
		options.success = printing("success")
		options.fail = printing("fail")
		options.complete = printing("complete") { completed = it }
		pickFileByJs(options)

		// Loops because one pick can start more than one picker, as when an empty result is
		// retried. Each pass answers the next started picker.
		while (completed == null) {
			val picker = PickerHost.startedPicker()
			println("picker intent: action=${picker.intent.action} type=${picker.intent.type}" +
				" extras=${picker.intent.extras?.let { extras -> extras.keySet().associateWith { (extras.get(it) as? Array<*>)?.toList() ?: extras.get(it) } }}")
			PickerHost.reply(picker, uris)
			// peek leaves a newly started picker queued, so startedPicker on the next pass takes
			// it.
			PickerHost.idleUntil { completed != null || shadowOf(PickerHost.activity).peekNextStartedActivityForResult() != null }
		}

		val paths = UTSArray<String>()
		(completed as? FilePickerSuccess)?.files?.forEach { paths.push(it.path) }
		cleanupPickedFilesByJs(paths)
		PickerHost.flushIo()
		paths.forEach { path ->
			val copy = File(path)
			println("cleanup: $path gone=${!copy.exists()} batch folder ${copy.parent} gone=${!copy.parentFile!!.exists()}")
		}
	}
}
