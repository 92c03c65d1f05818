/*
 * Adapts BrandKitField.finishDialog to a Kotlin one-argument function taking a DialogInterface;
 * any other argument type fails the cast with ClassCastException.
 */
package com.dorderio.app.model;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class BrandKitGDialogMapper implements Function1 {
    public BrandKitGDialogMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return BrandKitField.finishDialog((DialogInterface) p0);
    }

    public BrandKitGDialogMapper(int i) {}
}
