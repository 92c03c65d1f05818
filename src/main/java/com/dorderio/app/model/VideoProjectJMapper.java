/*
 * Adapts VideoProject.onDismiss to a Kotlin one-argument function taking a DialogInterface; any
 * other argument type fails the cast with ClassCastException.
 */
package com.dorderio.app.model;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class VideoProjectJMapper implements Function1 {
    public VideoProjectJMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return VideoProject.onDismiss((DialogInterface) p0);
    }

    public VideoProjectJMapper(int i) {}
}
