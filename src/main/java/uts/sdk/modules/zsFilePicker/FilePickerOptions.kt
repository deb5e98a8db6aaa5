/*
 * Carries the optional settings and callbacks for one pick request; success receives a
 * FilePickerSuccess, fail receives a FilePickerFail, and complete receives any value.
 */
package uts.sdk.modules.zsFilePicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class FilePickerOptions(
  open var multiple: Boolean? = null,
  open var maxCount: Number? = null,
  open var mimeTypes: UTSArray<String>? = null,
  open var allowedExtensions: UTSArray<String>? = null,
  open var androidStrategy: String? = null,
  open var success: ((FilePickerSuccess) -> Unit)? = null,
  open var fail: ((FilePickerFail) -> Unit)? = null,
  open var complete: ((Any) -> Unit)? = null,
) : UTSObject()
