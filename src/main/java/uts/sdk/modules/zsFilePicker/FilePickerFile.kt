/*
 * Holds one picked file: its name, path and size, which are marked non-null, plus an optional MIME
 * type and URI.
 */
package uts.sdk.modules.zsFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class FilePickerFile(
  @JsonNotNull
  open var name: String,
  @JsonNotNull
  open var path: String,
  @JsonNotNull
  open var size: Number,
  open var mimeType: String? = null,
  open var uri: String? = null,
) : UTSObject()
