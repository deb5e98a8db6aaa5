package uts.sdk.modules.zsFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * code and message must always be set.
 */
open class FilePickerFail(
  @JsonNotNull
  open var code: String,
  @JsonNotNull
  open var message: String,
) : UTSObject()
