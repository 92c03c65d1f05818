/*
 * Kotlin one-argument callback that, when invoked with a dialog, passes the context and view
 * captured at construction to UtilsKt.handleViewAction and returns Unit.
 */
package com.dorderio.app.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ContextViewDialogHandler implements Function1 {
    public final Context context;
    public final View view;

    public ContextViewDialogHandler(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public final Object invoke(Object obj) {
        Context context = this.context;
        View view = this.view;
        // The cast throws ClassCastException for any non-null argument that is not a
        // DialogInterface, so only dialogs or null may be passed.
        DialogInterface dialog = (DialogInterface) obj;
        UtilsKt.handleViewAction(context, view);
        return Unit.INSTANCE;
    }
}
