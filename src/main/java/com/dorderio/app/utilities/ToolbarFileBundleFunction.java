/*
 * Dialog callback bound to a ToolbarActivity, a File and a Bundle; when invoked, it passes all
 * three to UtilsKt.handleFile and returns Unit.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.dorderio.core.activity.ToolbarActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ToolbarFileBundleFunction implements Function1 {
    public final ToolbarActivity activity;
    public final File file;
    public final Bundle bundle;

    public ToolbarFileBundleFunction(ToolbarActivity toolbarActivity, File file, Bundle bundle) {
        this.activity = toolbarActivity;
        this.file = file;
        this.bundle = bundle;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        ToolbarActivity toolbarActivity = this.activity;
        File file = this.file;
        Bundle bundle = this.bundle;
        // The dialog is cast but never read, so the captured file and bundle are handled the same
        // way whichever dialog fires this, and a non-dialog argument throws ClassCastException
        // before handleFile runs.
        final DialogInterface dialog = (DialogInterface) arg;
        UtilsKt.handleFile(toolbarActivity, file, bundle);
        return Unit.INSTANCE;
    }
}
