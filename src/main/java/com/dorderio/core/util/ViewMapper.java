/*
 * Function1 that casts its argument to View and returns ViewListeners.handleView for it.
 */
package com.dorderio.core.util;

public final class ViewMapper implements kotlin.jvm.functions.Function1 {
    public ViewMapper() {}

    @Override
    public final Object invoke(Object obj) {
        // A non-View argument throws ClassCastException here.
        return com.dorderio.core.util.ViewListeners.handleView((android.view.View) obj);
    }

    // Alternate constructor; the argument is ignored.
    public ViewMapper(int i) {}
}
