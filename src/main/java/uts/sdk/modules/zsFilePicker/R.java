package uts.sdk.modules.zsFilePicker;

public final class R {

    private R() {
    }
}
