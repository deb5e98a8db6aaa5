package uts.sdk.modules.zsFilePicker

/**
 * complete receives either a FilePickerSuccess or a FilePickerFail.
 */
typealias FilePickerCompleteResult = Any
