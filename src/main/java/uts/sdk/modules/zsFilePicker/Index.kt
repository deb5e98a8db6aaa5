/*
 * Lets a caller pick files through the Android system picker and copies each chosen item into a
 * fresh cache directory, so the caller gets local paths. pickFile blocks a second pick while
 * isPicking is set, arms a three-minute timeout and calls launchPicker. launchPicker keeps a
 * single activity-result callback in currentResultCallback and then starts the picker intent. On
 * the io dispatcher the callback dedupes the returned URIs, copies each one through resolveUri and
 * filters by extension, then reports a result on main; in auto mode an empty or unreadable
 * openDocument result relaunches once with ACTION_GET_CONTENT. resetPickingState must run on every
 * end path, and cleanupPickedFiles later deletes copied files under the cache root.
 */
package uts.sdk.modules.zsFilePicker

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * The result callback compares against this code, so it ignores results from other activity
 * launches.
 */
val REQUEST_CODE = 29001
/**
 * Age limit that pickFile passes to cleanupStaleBatches: 24 * 60 * 60 * 1000 = 86,400,000 ms.
 */
val STALE_BATCH_TTL_MS: Number = 24 * 60 * 60 * 1000

/**
 * Set by pickFile and cleared only by resetPickingState; while it is true, further pickFile calls
 * fail with code "busy".
 */
var isPicking: Boolean = false
/**
 * Handle returned by setTimeout, or -1 when no timeout is armed; resetPickingState clears the
 * timer only when the value is not negative.
 */
var pickingTimeoutId: Number = -1
/**
 * Held so the callback can be passed to offAppActivityResult by identity; null when none is
 * registered.
 */
var currentResultCallback: ((Int, Int, Intent?) -> Unit)? = null

fun getExceptionMessage(e: Exception): String {
	return e.toString()
}

/**
 * Inserts "_<sequence>" before the last extension, e.g. ("report.pdf", 3) gives "report_3.pdf". A
 * dot at index 0 or at the end counts as no extension, so (".bashrc", 3) gives ".bashrc_3". A
 * sequence of 1 or less returns the name unchanged.
 */
fun buildIndexedFileName(fileName: String, sequence: Number): String {
	if (sequence <= 1) {
		return fileName
	}
	
	val extIndex = fileName.lastIndexOf(".")
	return if (extIndex > 0 && extIndex < fileName.length - 1) {
		val name = fileName.substring(0, extIndex)
		val ext = fileName.substring(extIndex)
		name + "_" + sequence.toString(10) + ext
	} else {
		fileName + "_" + sequence.toString(10)
	}
}

/**
 * Probes names in order until one is free: if a.txt and a_2.txt exist, this returns a_3.txt.
 */
fun resolveAvailableDestFile(parentDir: File, fileName: String): File {
	var sequence: Number = 2
	var destFile = File(parentDir, fileName)
	while (destFile.exists()) {
		val nextFileName = buildIndexedFileName(fileName, sequence)
		destFile = File(parentDir, nextFileName)
		sequence += 1
	}
	return destFile
}

/**
 * Uses the external cache when it is available and falls back to internal cache. The
 * zs_file_picker subfolder is created the first time it is needed.
 */
fun getCacheRootDir(): File {
	val context: Context = UTSAndroid.getAppContext()!!
	val externalCacheDir = context.getExternalCacheDir()
	val cacheDir = if (externalCacheDir != null) externalCacheDir else context.getCacheDir()
	val rootDir = File(cacheDir, "zs_file_picker")
	if (!rootDir.exists()) {
		rootDir.mkdirs()
	}
	return rootDir
}

/**
 * Deletes children first because File.delete cannot remove a non-empty directory. The results of
 * delete and any exceptions are ignored.
 */
fun deleteRecursively(target: File) {
	if (!target.exists()) {
		return
	}
	if (target.isDirectory()) {
		val children = target.listFiles()
		if (children != null) {
			children.forEach { child ->
				deleteRecursively(child)
			}
		}
	}
	try {
		target.delete()
	} catch (_: Exception) {}
}

/**
 * 清理超过阈值（默认 24 小时）的陈旧批次目录。
 */
fun cleanupStaleBatches(cacheRootDir: File, thresholdMs: Number) {
	// A missing root means there is nothing to clean, and the root is not created here.
	if (!cacheRootDir.exists()) {
		return
	}
	
	val subDirs = cacheRootDir.listFiles()
	if (subDirs == null || subDirs.size == 0) {
		return
	}
	// For example, with now = 100,000,000 and a threshold of 86,400,000, the cutoff is 13,600,000.
	// Entries modified before it are removed; a lastModified of 0 (unknown) keeps the entry.
	val cutoff = System.currentTimeMillis() - thresholdMs
	subDirs.forEach { dir ->
		val lastMod = dir.lastModified()
		if (lastMod > 0 && lastMod < cutoff) {
			deleteRecursively(dir)
		}
	}
}

/**
 * 删除 picker 缓存目录下的消费过的临时文件，并清理空的批次目录。
 * 只会删除位于当前 picker 缓存根目录下的路径，避免误删业务文件。
 */
fun cleanupPickedCacheFiles(paths: UTSArray<String>) {
	// Returning early on an empty list avoids getCacheRootDir, which would create the root
	// directory.
	if (numberEquals(paths.length, 0)) {
		return
	}
	
	val cacheRootDir = getCacheRootDir()
	val cacheRootPath = cacheRootDir.absolutePath
	// The trailing separator stops a sibling path such as ".../zs_file_picker_x" from matching the
	// root.
	val cacheRootPrefix = cacheRootPath + File.separator
	
	for (i in 0 until paths.length.toInt()) {
		val path = paths[i].trim()
		if (path.length == 0) {
			continue
		}
		
		val file = File(path)
		// The root itself is never deleted, even when listed.
		if (file.absolutePath == cacheRootPath) {
			continue
		}
		
		if (!file.absolutePath.startsWith(cacheRootPrefix)) {
			continue
		}
		
		if (!file.exists()) {
			continue
		}
		
		// Only plain files are removed here; directories named directly are skipped.
		if (file.isDirectory()) {
			continue
		}
		
		try {
			file.delete()
		} catch (_: Exception) {}
		
		// After a file is deleted, its batch directory is removed if it is now empty. Files
		// directly in the root have the root as parent, which fails the prefix test, so the root
		// stays.
		val parentDir = file.parentFile
		if (parentDir != null && parentDir.isDirectory()) {
			if (parentDir.absolutePath.startsWith(cacheRootPrefix)) {
				val children = parentDir.listFiles()
				if (children == null || children.size == 0) {
					try {
						parentDir.delete()
					} catch (_: Exception) {}
				}
			}
		}
	}
}

/**
 * Names the batch by current milliseconds, adding "_2", "_3"… when two picks land in the same
 * millisecond. If mkdirs fails, the shared root is returned instead.
 */
fun createBatchCacheDir(): File {
	val cacheRootDir = getCacheRootDir()
	val baseName = System.currentTimeMillis().toString()
	var sequence: Number = 2
	var batchDir = File(cacheRootDir, baseName)
	while (batchDir.exists()) {
		val nextName = baseName + "_" + sequence.toString(10)
		batchDir = File(cacheRootDir, nextName)
		sequence += 1
	}
	if (!batchDir.exists()) {
		batchDir.mkdirs()
	}
	return if (batchDir.exists()) batchDir else cacheRootDir
}

/**
 * 复制 Uri 到缓存目录，并校验剩余空间下限。
 */
fun resolveUri(uri: Uri, cacheDir: File): FilePickerFile? {
	// Reads the provider metadata, builds a safe file name, checks free space, then streams the
	// content into cacheDir. Returns null on any copy problem, which the caller counts as a copy
	// failure.
	val context: Context = UTSAndroid.getAppContext()!!
	val contentResolver: ContentResolver = context.getContentResolver()
	// If getType fails, the failure is only logged and mimeType stays null.
	val mimeType = try { contentResolver.getType(uri) } catch (e: Exception) { console.warn("[zs-file-picker] getType failed:", getExceptionMessage(e)); null }
	var displayName: String = "unknown"
	var sizeHint: Number = 0

	var cursor: Cursor? = null
	try {
		// Only the first row is read. Missing columns keep the defaults, and a null SIZE leaves
		// sizeHint at 0, meaning the size is unknown.
		cursor = contentResolver.query(uri, null, null, null, null)
		if (cursor != null && cursor.moveToFirst()) {
			val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
			val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
			if (nameIndex >= 0) {
				displayName = cursor.getString(nameIndex)
			}
			if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
				sizeHint = cursor.getLong(sizeIndex).toDouble()
			}
		}
	} catch (e: Exception) {
		console.warn("[zs-file-picker] query metadata failed:", getExceptionMessage(e))
	} finally {
		cursor?.close()
	}

	// Without a display name, the URI's last path segment is used, then the literal "unknown".
	if (displayName == "unknown") {
		displayName = uri.getLastPathSegment() ?: "unknown"
	}
	var safeName = ""
	// Replaces each of / \ : * ? " < > | with "_", e.g. "a/b:c.txt" becomes "a_b_c.txt". The
	// returned name keeps the original displayName; only the disk path uses safeName.
	for (i in 0 until displayName.length) {
		val char = displayName.substring(i, i + 1)
		safeName += if ("/\\:*?\"<>|".indexOf(char) >= 0) {
			"_"
		} else {
			char
		}
	}
	if (safeName.length == 0) {
		safeName = "unknown"
	}
	
	// 磁盘空间下限检查
	if (sizeHint > 0) {
		// Requires 10% headroom: a 100 MB hint needs at least 110 MB usable. The check is skipped
		// when the size is unknown.
		val usableSpace = cacheDir.usableSpace.toDouble()
		if (usableSpace < (sizeHint * 1.1)) {
			console.warn("[zs-file-picker] insufficient disk space: need", sizeHint, "available", usableSpace)
			return null
		}
	}
	
	val destFile = resolveAvailableDestFile(cacheDir, safeName)
	val inputStream: InputStream? = try { contentResolver.openInputStream(uri) } catch (e: Exception) { console.warn("[zs-file-picker] openInputStream failed:", getExceptionMessage(e)); null }
	if (inputStream == null) {
		return null
	}
	
	var outputStream: FileOutputStream? = null
	try {
		outputStream = FileOutputStream(destFile)
		// Copies in 8 KB chunks until read returns -1.
		val buffer = ByteArray(8192)
		var bytesRead = inputStream.read(buffer)
		while (bytesRead != -1) {
			outputStream.write(buffer, 0, bytesRead)
			bytesRead = inputStream.read(buffer)
		}
		outputStream.flush()
	} catch (e: Exception) {
		// The partially written file is deleted so a failed copy leaves nothing in the batch
		// directory.
		console.warn("[zs-file-picker] copy failed:", getExceptionMessage(e))
		try {
			destFile.delete()
		} catch (_: Exception) {}
		return null
	} finally {
		// Both streams are closed on every outcome, and errors from close are ignored.
		try { outputStream?.close() } catch (_: Exception) {}
		try { inputStream.close() } catch (_: Exception) {}
	}
	
	// Uses the provider's size when it is positive; otherwise uses the number of bytes actually
	// written.
	val finalSize = if (sizeHint > 0) sizeHint else destFile.length().toDouble()
	return FilePickerFile(
		name = displayName,
		path = destFile.absolutePath,
		size = finalSize,
		mimeType = mimeType,
		uri = uri.toString()
	)
}

/**
 * 按 action 构建 picker intent，恒带 CATEGORY_OPENABLE。
 */
fun buildPickerIntent(action: String, options: FilePickerOptions): Intent {
	val intent = Intent(action)
	intent.addCategory(Intent.CATEGORY_OPENABLE)
	if (options.mimeTypes != null && (options.mimeTypes as UTSArray<String>).length > 0) {
		if (numberEquals((options.mimeTypes as UTSArray<String>).length, 1)) {
			intent.setType((options.mimeTypes as UTSArray<String>)[0])
		} else {
			intent.setType("*/*")
			intent.putExtra(Intent.EXTRA_MIME_TYPES, (options.mimeTypes as UTSArray<String>).toTypedArray())
		}
	} else {
		intent.setType("*/*")
	}
	// Multi-select is on unless multiple is explicitly false, so null counts as true.
	if (options.multiple != false) {
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
	}
	return intent
}

/**
 * 判断 intent 是否有可用 Activity 能处理它。
 */
fun canResolveIntent(intent: Intent): Boolean {
	var resolveList: MutableList<ResolveInfo>? = null
	try {
		// Any exception, including a missing activity behind !!, counts as "cannot resolve".
		// launchPicker only logs this value and does not stop the launch because of it.
		val pm = UTSAndroid.getUniActivity()!!.getPackageManager()
		resolveList = pm.queryIntentActivities(intent, 0)
	} catch (e: Exception) {
		console.warn("[zs-file-picker] queryIntentActivities failed:", getExceptionMessage(e))
		return false
	}
	return (resolveList ?: java.util.ArrayList<ResolveInfo>()).size > 0
}

/**
 * Returns the lowercase extension without its dot, e.g. "Photo.JPG" gives "jpg"; "README" and "a."
 * give "". Entries in allowedExtensions match only in that form.
 */
fun getExtension(fileName: String): String {
	val dotIndex = fileName.lastIndexOf(".")
	return if (dotIndex >= 0 && dotIndex < fileName.length - 1) {
		fileName.substring(dotIndex + 1).toLowerCase()
	} else {
		""
	}
}

/**
 * 判断 uri 是否可读。
 * openInputStream 返回非 null 视为“可读”，不真正读出字节。
 */
fun canReadUri(uri: Uri): Boolean {
	// The stream is opened and closed straight away; no bytes are read.
	val context: Context = UTSAndroid.getAppContext()!!
	var stream: InputStream? = null
	try {
		stream = context.getContentResolver().openInputStream(uri)
	} catch (e: Exception) {
		console.warn("[zs-file-picker] unreadable uri:", getExceptionMessage(e))
		return false
	}
	val readable = stream != null
	try { stream?.close() } catch (_: Exception) {}
	return readable
}

/**
 * Call sites pass the short strategy name, so only a first-time "openDocument" launch in auto mode
 * may retry.
 */
fun shouldRetryResultLevel(options: FilePickerOptions, actualStrategy: String, isResultRetry: Boolean): Boolean {
	val normalizedStrategy = options.androidStrategy ?: "auto"
	return normalizedStrategy == "auto" && !isResultRetry && actualStrategy == "openDocument"
}

fun logDiagnostics(label: String, strategy: String, options: FilePickerOptions) {
	val brand = android.os.Build.BRAND
	val model = android.os.Build.MODEL
	val release = android.os.Build.VERSION.RELEASE
	val sdkInt = android.os.Build.VERSION.SDK_INT
	// multi is printed using the same null-means-true rule as buildPickerIntent.
	val mimeTypes = options.mimeTypes?.join(",") ?: "*/*"
	console.log("[zs-file-picker] $label" +
		" | brand=$brand" +
		" | model=$model" +
		" | android=$release (API $sdkInt)" +
		" | strategy=$strategy" +
		" | mimeTypes=$mimeTypes" +
		" | multi=${options.multiple != false}")
}

fun unregisterCurrentResultCallback() {
	if (currentResultCallback != null) {
		UTSAndroid.offAppActivityResult(currentResultCallback!!)
		currentResultCallback = null
	}
}

/**
 * "getContent" maps to ACTION_GET_CONTENT; every other value maps to ACTION_OPEN_DOCUMENT.
 * isResultRetry is passed down so each result-level fallback happens at most once.
 */
fun launchPicker(strategy: String, options: FilePickerOptions, maxCount: Number, isResultRetry: Boolean, retryReason: String? = null) {
	val actualStrategy = if (strategy == "getContent") Intent.ACTION_GET_CONTENT else Intent.ACTION_OPEN_DOCUMENT
	val intent = buildPickerIntent(actualStrategy, options)
	val canResolve = canResolveIntent(intent)
	logDiagnostics(if (isResultRetry) "pick retry" else "pick start", strategy, options)
	console.log("[zs-file-picker] canResolveIntent=$canResolve")
	if (retryReason != null) {
		console.warn("[zs-file-picker] retry reason=$retryReason")
	}

	// 注销上一轮可能残留的回调（retry 场景下也要确保干净）
	unregisterCurrentResultCallback()

	// The callback unregisters itself as soon as its request code matches, so it handles only one
	// result per launch.
	currentResultCallback = resultCallback@{ requestCode: Int, resultCode: Int, data: Intent? ->
		if (requestCode == REQUEST_CODE) {
			unregisterCurrentResultCallback()

			// Any result other than RESULT_OK ends the pick as "cancel", with no retry.
			if (resultCode != Activity.RESULT_OK) {
				resetPickingState()
				val cancelError = FilePickerFail(code = "cancel", message = "用户取消选择")
				options.fail?.invoke(cancelError)
				options.complete?.invoke(cancelError)
				return@resultCallback
			}

			if (data == null) {
				// Missing data is handled on main, where it may relaunch the picker or fail with
				// invalid_result.
				UTSAndroid.getDispatcher("main").async({
					if (shouldRetryResultLevel(options, strategy, isResultRetry)) {
						console.warn("[zs-file-picker] retry with ACTION_GET_CONTENT | reason=empty_result")
						launchPicker("getContent", options, maxCount, true, "empty_result")
						null
					} else {
						resetPickingState()
						val invalidResultError = FilePickerFail(code = "invalid_result", message = "选择器返回了空结果")
						options.fail?.invoke(invalidResultError)
						options.complete?.invoke(invalidResultError)
						null
					}
				}, null)
				return@resultCallback
			}

			// 将 IO 密集型的 URI 解析 + 文件复制放到 IO 调度器，避免阻塞主线程。
			UTSAndroid.getDispatcher("io").async({
				val files = UTSArray<FilePickerFile>()
				var uriCount: Number = 0
				var validationRejectedCount: Number = 0
				var copyFailedCount: Number = 0
				var readableUriCount: Number = 0
				val seenUris = UTSArray<String>()
			// 按批次创建独立缓存目录，避免不同选择结果在磁盘上互相覆盖。
			val batchCacheDir = createBatchCacheDir()
			val uriList = UTSArray<Uri>()

			val clipData = data.getClipData()
				if (clipData != null) {
					// Clip items are capped at maxCount: with 12 selected and maxCount 9, only the
					// first 9 are kept.
					val totalCount = io.dcloud.uts.Math.min(clipData.getItemCount().toDouble(), maxCount).toInt()
					for (i in 0 until totalCount) {
						val uri = clipData.getItemAt(i).getUri()
						uriList.push(uri)
					}
				} else {
					// A single selection arrives through getData instead of clip data.
					data.getData()?.let { uri ->
						uriList.push(uri)
					}
				}

				uriCount = uriList.length
				// Zero URIs follow the same retry-or-fail path as null data.
				if (numberEquals(uriCount, 0)) {
					UTSAndroid.getDispatcher("main").async({
						if (shouldRetryResultLevel(options, strategy, isResultRetry)) {
							console.warn("[zs-file-picker] retry with ACTION_GET_CONTENT | reason=empty_result")
							launchPicker("getContent", options, maxCount, true, "empty_result")
							null
						} else {
							resetPickingState()
							val invalidResultError = FilePickerFail(code = "invalid_result", message = "选择器返回了空结果")
							options.fail?.invoke(invalidResultError)
							options.complete?.invoke(invalidResultError)
							null
						}
					}, null)
					return@async
				}

				for (i in 0 until uriList.length.toInt()) {
					val uri = uriList[i]
					val uriKey = uri.toString()
					// Repeated URIs, compared as strings, are processed only once.
					if (seenUris.indexOf(uriKey) >= 0) {
						continue
					}
					seenUris.push(uriKey)

				// Unreadable URIs are not added to any rejection counter; readableUriCount alone
				// records them.
				if (!canReadUri(uri)) {
					continue
				}
				readableUriCount += 1

				// resolveUri returns null both on insufficient space and on copy errors.
				val resolved = resolveUri(uri, batchCacheDir)
				if (resolved == null) {
					copyFailedCount += 1
					continue
				}
				val allowedExtensions = options.allowedExtensions
				// Extensions are checked after copying, so a rejected file's copy is deleted. A
				// file with no extension passes only if "" is in the list.
				if (allowedExtensions != null && allowedExtensions.length > 0) {
					val extension = getExtension(resolved.name)
					if (allowedExtensions.indexOf(extension) < 0) {
						console.warn("[zs-file-picker] extension rejected: " + extension)
						try {
							File(resolved.path).delete()
						} catch (_: Exception) {
							// ignore
						}
						validationRejectedCount += 1
						continue
					}
				}
				files.push(resolved)
				}

				console.log(
					"[zs-file-picker] pick result" +
						" | strategy=" + strategy +
						" | uriCount=" + uriCount.toString(10) +
						" | readableUriCount=" + readableUriCount.toString(10) +
						" | copySuccess=" + files.length.toString(10) +
						" | rejected=" + (validationRejectedCount + copyFailedCount).toString(10)
				)

				UTSAndroid.getDispatcher("main").async({
					// For example, with 3 URIs where 1 is copied, 1 has a rejected extension and 1
					// fails to copy, the result is success with rejectedCount 2 and the warning
					// message.
					if (files.length > 0) {
						resetPickingState()
						val totalSkipped = validationRejectedCount + copyFailedCount
						val successResult = FilePickerSuccess(files = files, strategy = strategy,
							rejectedCount = totalSkipped,
							validationRejectedCount = validationRejectedCount,
							copyFailedCount = copyFailedCount,
							warningMessage = if (totalSkipped > 0) "已添加 " + files.length.toString(10) + " 个文件，" + totalSkipped.toString(10) + " 个未导入" else null)
						options.success?.invoke(successResult)
						options.complete?.invoke(successResult)
					} else if (numberEquals(readableUriCount, 0)) {
						if (shouldRetryResultLevel(options, strategy, isResultRetry)) {
							console.warn("[zs-file-picker] retry with ACTION_GET_CONTENT | reason=all_uris_unreadable")
							launchPicker("getContent", options, maxCount, true, "all_uris_unreadable")
							null
						} else {
							resetPickingState()
							val invalidResultError = FilePickerFail(code = "invalid_result", message = "选择器返回了不可读文件")
							options.fail?.invoke(invalidResultError)
							options.complete?.invoke(invalidResultError)
							null
						}
					} else {
						resetPickingState()
						// validation_failed only when the extension filter rejected a file; when every
						// readable file failed to copy, copy_failed.
						if (validationRejectedCount > 0) {
							val extError = FilePickerFail(code = "validation_failed", message = "所选文件类型不受支持")
							options.fail?.invoke(extError)
							options.complete?.invoke(extError)
							return@async
						}
						val error = FilePickerFail(code = "copy_failed", message = "未能读取所选文件")
						options.fail?.invoke(error)
						options.complete?.invoke(error)
					}
				}, null)
			}, null)
		}
	}

	// The callback is registered before the launch so the result cannot arrive before anything is
	// listening.
	UTSAndroid.onAppActivityResult(currentResultCallback!!)

	try {
		UTSAndroid.getUniActivity()!!.startActivityForResult(intent, REQUEST_CODE)
	} catch (e: Exception) {
		val errMsg = getExceptionMessage(e)
		console.error("[zs-file-picker] startActivityForResult failed:", errMsg)
		val normalizedStrategy = options.androidStrategy ?: "auto"
		// In auto mode, a failed openDocument launch retries with getContent and keeps
		// isResultRetry unchanged; the recursive call replaces this callback.
		if (strategy == "openDocument" && normalizedStrategy == "auto") {
			console.warn("[zs-file-picker] using ACTION_GET_CONTENT fallback | reason=open_document_launch_failed")
			launchPicker("getContent", options, maxCount, isResultRetry, "open_document_launch_failed")
			return
		}
		unregisterCurrentResultCallback()
		resetPickingState()
		// If getContent cannot launch, the error is no_picker_activity; any other launch failure
		// is "unknown" with the exception text.
		val launchError = FilePickerFail(
			code = if (strategy == "getContent") "no_picker_activity" else "unknown",
			message = if (strategy == "getContent")
				"设备无可用文件选择器"
			else
				"无法启动文件选择器: $errMsg"
		)
		options.fail?.invoke(launchError)
		options.complete?.invoke(launchError)
	}
}

/**
 * 重置选择器相关全局状态。
 * 必须在所有结束路径（success / fail / complete）调用。
 */
fun resetPickingState() {
	isPicking = false
	// Clearing the timer stops it from firing fail and complete again after the pick has ended.
	if (pickingTimeoutId >= 0) {
		clearTimeout(pickingTimeoutId)
		pickingTimeoutId = -1
	}
}

val pickFile = fun (options: FilePickerOptions) {
	// A busy call reports failure without changing the state of the pick in progress.
	if (isPicking) {
		val busyError = FilePickerFail(code = "busy", message = "文件选择器正在使用中")
		options.fail?.invoke(busyError)
		options.complete?.invoke(busyError)
		return
	}
	val maxCount = options.maxCount ?: 9
	val strategy = options.androidStrategy ?: "auto"
	// Any strategy other than "getContent", including "auto", launches openDocument first.
	val launchStrategy = if (strategy == "getContent") "getContent" else "openDocument"
	isPicking = true
	// 每次选择前顺手清理上次可能漏掉的陈旧缓存批次
	UTSAndroid.getDispatcher("io").async({
		// Runs on io at the same time as the picker launch.
		cleanupStaleBatches(getCacheRootDir(), STALE_BATCH_TTL_MS)
	}, null)
	// 超时兜底：3 分钟未收到系统回调则强制重置
	pickingTimeoutId = setTimeout({
		// Acts only if the pick is still active. Unregistering the callback means a late picker
		// result is ignored.
		if (isPicking && currentResultCallback != null) {
			console.warn("[zs-file-picker] picking timeout, force reset")
			unregisterCurrentResultCallback()
			resetPickingState()
			val timeoutError = FilePickerFail(code = "unknown", message = "文件选择超时")
			options.fail?.invoke(timeoutError)
			options.complete?.invoke(timeoutError)
		}
	}, 180_000)
	launchPicker(launchStrategy, options, maxCount, false)
}

fun cleanupPickedFiles(paths: UTSArray<String>) {
	// The empty check runs on the caller's thread; the deletion itself runs on io.
	if (numberEquals(paths.length, 0)) {
		return
	}
	// IO offload：删除文件 + 清理空目录是纯 IO 操作，不需要阻塞主线程
	UTSAndroid.getDispatcher("io").async({
		cleanupPickedCacheFiles(paths)
	}, null)
}

/** 供 JS 侧直接调用的版本，参数类型保持 JSON 版本类型 */
fun pickFileByJs(options: FilePickerOptionsJSONObject) {
	// Copies the JSON options field by field and forwards each callback, so JS callers follow the
	// same flow as pickFile.
	pickFile(FilePickerOptions(
		multiple = options.multiple,
		maxCount = options.maxCount,
		mimeTypes = options.mimeTypes,
		allowedExtensions = options.allowedExtensions,
		androidStrategy = options.androidStrategy,
		success = { result: FilePickerSuccess ->
			options.success?.invoke(result)
		},
		fail = { error: FilePickerFail ->
			options.fail?.invoke(error)
		},
		complete = { result: FilePickerCompleteResult ->
			options.complete?.invoke(result)
		}
	))
}

fun cleanupPickedFilesByJs(paths: UTSArray<String>) {
	cleanupPickedFiles(paths)
}
