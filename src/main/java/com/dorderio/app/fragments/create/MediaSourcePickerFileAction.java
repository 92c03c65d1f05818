package com.dorderio.app.fragments.create;

import java.io.File;

import kotlin.jvm.functions.Function3;

/**
 * Adapter from the three-argument function type Function3 to MediaSourcePicker.handlePickedFile. The
 * arguments must arrive in the order picker, file, name.
 */
public final class MediaSourcePickerFileAction implements Function3 {
    public MediaSourcePickerFileAction() {}

    @Override
    public final Object invoke(Object p0, Object p1, Object p2) {
        // A wrong argument type fails here with ClassCastException, not inside the picker.
        return MediaSourcePicker.handlePickedFile((MediaSourcePicker) p0, (File) p1, (String) p2);
    }

    public MediaSourcePickerFileAction(int i) {}
}
