/*
 * Mirrors FilePickerOptions as a UTSJSONObject subclass with the same nullable fields, each
 * starting as null.
 */
package uts.sdk.modules.zsFilePicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class FilePickerOptionsJSONObject : UTSJSONObject() {
  public var multiple: Boolean? = null
  public var maxCount: Number? = null
  public var mimeTypes: UTSArray<String>? = null
  public var allowedExtensions: UTSArray<String>? = null
  public var androidStrategy: String? = null
  /**
   * Unlike in FilePickerOptions, the three callbacks here are UTSCallback values rather than typed
   * Kotlin function types.
   */
  public var success: UTSCallback? = null
  public var fail: UTSCallback? = null
  public var complete: UTSCallback? = null
}
