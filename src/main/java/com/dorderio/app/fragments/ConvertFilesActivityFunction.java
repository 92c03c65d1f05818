/*
 * Kotlin one-argument function that casts its argument to Activity and returns whatever
 * ConvertFiles.cancelConversionNotifications yields; a non-Activity argument throws
 * ClassCastException.
 */
package com.dorderio.app.fragments;

import android.app.Activity;

import kotlin.jvm.functions.Function1;

public final class ConvertFilesActivityFunction implements Function1 {
    public ConvertFilesActivityFunction() {}

    @Override
    public final Object invoke(Object activity) {
        return ConvertFiles.cancelConversionNotifications((Activity) activity);
    }

    public ConvertFilesActivityFunction(int i) {}
}
