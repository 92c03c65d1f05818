/*
 * Casts its single argument to Activity, hands it to Download.DefaultImpls.finishWithOk, and
 * returns that call's result unchanged to the Kotlin caller.
 */
package com.dorderio.app.fragments;

import android.app.Activity;

import kotlin.jvm.functions.Function1;

public final class DownloadActivityFunction implements Function1 {
    public DownloadActivityFunction() {}

    @Override
    public final Object invoke(Object activity) {
        return Download.DefaultImpls.finishWithOk((Activity) activity);
    }

    public DownloadActivityFunction(int i) {}
}
