/*
 * Two-argument Kotlin function that casts a View and a FolderDragListener.DropTarget and passes
 * them to the default pulse animation for the drop view, returning its result.
 */
package com.dorderio.app.fragments;

import android.view.View;

public final class DropViewPulseFunction implements kotlin.jvm.functions.Function2 {
    public DropViewPulseFunction() {}

    @Override
    public final Object invoke(Object view, Object target) {
        return FolderDragListener.FolderDragListenerDefaults.pulseDropViewAnimation((View) view,
                (FolderDragListener.DropTarget) target);
    }

    public DropViewPulseFunction(int i) {}
}
