/*
 * Checks pickFile, pickFileByJs and cleanupPickedFiles under Robolectric, with PickerHost playing
 * the host activity, the documents provider and the system picker. Each test writes real files
 * under a temporary folder and starts a pick through options whose callbacks collect results into
 * the three lists. It then answers the started picker with content URIs and idles the main looper
 * until complete has fired. setUp resets the module's picking state before each test, and flushIo
 * is awaited wherever a check depends on work queued on the io thread.
 */
package uts.sdk.modules.zsFilePicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PickFileTest {
	@get:Rule
	val tmp = TemporaryFolder()
	/**
	 * JUnit makes a new test instance, with new lists, for each test. Within a test only completes
	 * is cleared per pick, so fails and successes add up over several picks.
	 */
	private val completes = ArrayList<Any>()
	private val fails = ArrayList<FilePickerFail>()
	private val successes = ArrayList<FilePickerSuccess>()

	@Before
	fun setUp() {
		// Module state outlives a test instance, so it is reset before PickerHost.start attaches a
		// new activity.
		unregisterCurrentResultCallback()
		resetPickingState()
		PickerHost.start()
	}

	/**
	 * Parent folders are created first, so nested paths such as docs/a.pdf can be written. The
	 * URI's path is the file's absolute path, which the provider opens.
	 */
	private fun file(path: String, text: String): Uri {
		val file = File(tmp.root, path)
		file.parentFile!!.mkdirs()
		file.writeText(text)
		return PickerHost.uriOf(file)
	}

	/**
	 * configure runs after the callbacks are set, so a test can set fields such as maxCount or
	 * allowedExtensions.
	 */
	private fun options(configure: FilePickerOptions.() -> Unit = {}) = FilePickerOptions(
		success = { successes.add(it) },
		fail = { fails.add(it) },
		complete = { completes.add(it) },
	).apply(configure)

	private fun extensions(vararg items: String) = UTSArray<String>().apply { addAll(items) }

	/** Picks, answers the picker with [uris] and gives what complete received. */
	private fun pick(uris: List<Uri>, configure: FilePickerOptions.() -> Unit = {}): Any {
		completes.clear()
		pickFile(options(configure))
		PickerHost.answer(uris)
		PickerHost.idleUntil { completes.isNotEmpty() }
		// single() also asserts that complete fired exactly once for this pick.
		return completes.single()
	}

	// pickFile

	@Test
	fun pickFile_copiesTwoFilesIntoOneBatchFolder() {
		val result = pick(listOf(file("docs/a.pdf", "hello"), file("docs/b.txt", "hi!"))) as FilePickerSuccess

		assertSame(result, successes.single())
		assertEquals(listOf("a.pdf", "b.txt"), result.files.map { it.name })
		// Sizes are the byte counts of the texts: "hello" is 5 and "hi!" is 3.
		assertEquals(listOf(5.0, 3.0), result.files.map { it.size.toDouble() })
		assertEquals("application/pdf", result.files[0].mimeType)
		val copies = result.files.map { File(it.path) }
		assertEquals(listOf("hello", "hi!"), copies.map { it.readText() })
		assertEquals(copies[0].parentFile, copies[1].parentFile)
		// Both copies share one batch folder, which sits directly under the cache root.
		assertEquals(getCacheRootDir(), copies[0].parentFile!!.parentFile)
		assertEquals("openDocument", result.strategy)
		assertEquals(0.0, result.rejectedCount.toDouble(), 0.0)
		assertNull(result.warningMessage)
	}

	@Test
	fun pickFile_failsCancelWhenTheUserBacksOut() {
		val result = pick(emptyList()) as FilePickerFail

		assertEquals("cancel", result.code)
		assertSame(result, fails.single())
	}

	@Test
	fun pickFile_failsBusyWhileAPickIsOpen() {
		pickFile(options())
		pickFile(options())

		// The second call fails at once with busy while the first stays open. The first still ends
		// in cancel once its picker backs out, by the time answer returns.
		assertEquals(listOf("busy"), fails.map { it.code })
		PickerHost.answer(emptyList())
		assertEquals(listOf("busy", "cancel"), fails.map { it.code })
	}

	@Test
	fun pickFile_allowedExtensionsRejectTheRestAndFailWhenNothingIsLeft() {
		val partial = pick(listOf(file("docs/a.pdf", "pdf"), file("docs/b.txt", "txt"))) {
			allowedExtensions = extensions("pdf")
		} as FilePickerSuccess

		assertEquals(listOf("a.pdf"), partial.files.map { it.name })
		// Of a.pdf and b.txt, only b.txt fails the extension check: one rejected, one by
		// validation, none by copying.
		assertEquals(listOf(1.0, 1.0, 0.0), listOf(partial.rejectedCount, partial.validationRejectedCount, partial.copyFailedCount).map { it.toDouble() })
		assertEquals("已添加 1 个文件，1 个未导入", partial.warningMessage)
		// The rejected file is never copied, so the batch folder holds only a.pdf.
		assertEquals(listOf("a.pdf"), File(partial.files[0].path).parentFile!!.list()!!.toList())

		val none = pick(listOf(file("docs/c.txt", "txt"))) { allowedExtensions = extensions("pdf") } as FilePickerFail
		assertEquals("validation_failed", none.code)
	}

	@Test
	fun pickFile_dropsARepeatedUriAndWhatIsPastMaxCount() {
		val a = file("docs/a.pdf", "a")
		// maxCount applies before the repeat is dropped: [a, a, b] cut to 2 leaves [a, a], then
		// [a]. Neither drop counts as rejected.
		val result = pick(listOf(a, a, file("docs/b.pdf", "b"))) { maxCount = 2 } as FilePickerSuccess

		assertEquals(listOf("a.pdf"), result.files.map { it.name })
		assertEquals(0.0, result.rejectedCount.toDouble(), 0.0)
	}

	@Test
	fun pickFile_namesACollidingCopyWithASequence() {
		val result = pick(listOf(file("x/a.pdf", "first"), file("y/a.pdf", "second"))) as FilePickerSuccess

		// Two sources both named a.pdf land in one batch folder. The second gets the _2 suffix and
		// keeps its own bytes.
		assertEquals(listOf("a.pdf", "a_2.pdf"), result.files.map { File(it.path).name })
		assertEquals(listOf("first", "second"), result.files.map { File(it.path).readText() })
	}

	@Test
	fun pickFile_autoRetriesAnEmptyResultOnceWithGetContent() {
		pickFile(options())
		// RESULT_OK with no URIs, unlike a cancel, makes the plug-in start a GET_CONTENT picker
		// once.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, PickerHost.answer(emptyList(), Activity.RESULT_OK).action)
		assertEquals(Intent.ACTION_GET_CONTENT, PickerHost.answer(listOf(file("docs/a.pdf", "a"))).action)
		PickerHost.idleUntil { completes.isNotEmpty() }
		assertEquals("getContent", (completes.single() as FilePickerSuccess).strategy)

		completes.clear()
		// With openDocument forced, the same empty result ends in invalid_result, and no second
		// picker is started.
		pickFile(options { androidStrategy = "openDocument" })
		PickerHost.answer(emptyList(), Activity.RESULT_OK)
		PickerHost.idleUntil { completes.isNotEmpty() }
		assertEquals("invalid_result", (completes.single() as FilePickerFail).code)
		assertNull(shadowOf(PickerHost.activity).peekNextStartedActivityForResult())
	}

	@Test
	fun pickFile_failsAfterThreeMinutesWithoutAnAnswer() {
		pickFile(options())
		PickerHost.startedPicker()

		// The timer runs on the main looper's clock: nothing has fired at 179 s, and the fail
		// arrives at 180 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179))
		assertTrue(completes.isEmpty())
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
		assertEquals("unknown", (completes.single() as FilePickerFail).code)
		assertFalse(isPicking)
	}

	@Test
	fun pickFile_removesBatchFoldersOlderThanADay() {
		// Folders 25 h and 23 h old fall on either side of the one-day cutoff. A cancelled pick is
		// enough to start the sweep, and flushIo lets it finish before the checks.
		val hour = 60 * 60 * 1000L
		val old = File(getCacheRootDir(), "old").apply { mkdirs() }
		old.setLastModified(System.currentTimeMillis() - 25 * hour)
		val recent = File(getCacheRootDir(), "recent").apply { mkdirs() }
		recent.setLastModified(System.currentTimeMillis() - 23 * hour)

		pick(emptyList())
		PickerHost.flushIo()

		assertFalse(old.exists())
		assertTrue(recent.exists())
	}

	// pickFileByJs

	@Test
	fun pickFileByJs_answersThePageCallbacks() {
		val received = ArrayList<Pair<String, Any?>>()
		fun callback(label: String) = object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? = received.add(label to args.single())
		}
		val options = FilePickerOptionsJSONObject()
		options.success = callback("success")
		options.fail = callback("fail")
		options.complete = callback("complete")

		pickFileByJs(options)
		PickerHost.answer(listOf(file("docs/a.pdf", "hello")))
		// Waits for two calls, success then complete, which receive the same result object.
		PickerHost.idleUntil { received.size == 2 }

		assertEquals(listOf("success", "complete"), received.map { it.first })
		val result = received[0].second as FilePickerSuccess
		assertSame(result, received[1].second)
		assertEquals("hello", File(result.files.single().path).readText())
	}

	// cleanupPickedFiles

	@Test
	fun cleanupPickedFiles_removesCopiesAndTheirEmptiedBatchButNothingOutside() {
		val result = pick(listOf(file("docs/a.pdf", "a"), file("docs/b.pdf", "b"))) as FilePickerSuccess
		val batch = File(result.files[0].path).parentFile!!
		val root = getCacheRootDir()
		val outside = File(tmp.root, "docs/a.pdf")
		val paths = UTSArray<String>()
		result.files.forEach { paths.push(it.path) }
		// Besides the two copies, the paths name a file outside the cache root and the root
		// itself. Only the copies and their emptied batch folder are removed.
		paths.push(outside.absolutePath, root.absolutePath)

		cleanupPickedFiles(paths)
		PickerHost.flushIo()

		assertFalse(batch.exists())
		assertTrue(outside.exists())
		assertTrue(root.exists())
	}
}
