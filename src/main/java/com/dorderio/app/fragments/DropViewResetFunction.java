/*
 * Two-argument Kotlin function that casts a View and a FolderDragListener.DropTarget and passes
 * them to the default reset of the drop view's state, returning its result.
 */
package com.dorderio.app.fragments;

import android.view.View;

public final class DropViewResetFunction implements kotlin.jvm.functions.Function2 {
    public DropViewResetFunction() {}

    @Override
    public final Object invoke(Object view, Object target) {
        return FolderDragListener.FolderDragListenerDefaults.resetDropViewState((View) view,
                (FolderDragListener.DropTarget) target);
    }

    public DropViewResetFunction(int i) {}
}
