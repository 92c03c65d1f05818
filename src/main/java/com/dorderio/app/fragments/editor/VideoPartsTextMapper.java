/*
 * One-argument Kotlin function that casts its argument to EditText and returns
 * VideoParts.showEditTextDialogFor for that field.
 */
package com.dorderio.app.fragments.editor;

import android.widget.EditText;

import kotlin.jvm.functions.Function1;

public final class VideoPartsTextMapper implements Function1 {
    public VideoPartsTextMapper() {}

    @Override
    public final Object invoke(Object obj) {
        return VideoParts.showEditTextDialogFor((EditText) obj);
    }

    public VideoPartsTextMapper(int i) {}
}
