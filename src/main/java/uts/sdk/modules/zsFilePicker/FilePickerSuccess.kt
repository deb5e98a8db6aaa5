/*
 * Reports a pick result: the accepted files, plus non-null counts of rejected, validation-rejected
 * and copy-failed files, with an optional strategy and warning text.
 */
package uts.sdk.modules.zsFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class FilePickerSuccess(
  @JsonNotNull
  open var files: UTSArray<FilePickerFile>,
  open var strategy: String? = null,
  @JsonNotNull
  open var rejectedCount: Number,
  @JsonNotNull
  open var validationRejectedCount: Number,
  @JsonNotNull
  open var copyFailedCount: Number,
  open var warningMessage: String? = null,
) : UTSObject()
