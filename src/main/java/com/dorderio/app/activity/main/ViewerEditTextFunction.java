/*
 * Lets ViewerActivity.onEditTextReady be passed where a Kotlin one-argument function is expected;
 * the argument is cast to EditText and the handler's result is returned.
 */
package com.dorderio.app.activity.main;

import android.widget.EditText;

import kotlin.jvm.functions.Function1;

public final class ViewerEditTextFunction implements Function1 {
    public ViewerEditTextFunction() {}

    @Override
    public final Object invoke(Object editText) {
        return ViewerActivity.onEditTextReady((EditText) editText);
    }

    public ViewerEditTextFunction(int i) {}
}
