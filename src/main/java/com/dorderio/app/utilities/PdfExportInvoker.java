/*
 * Deferred call to PdfToolsKt.exportPdf: the constructor captures the activity, file, dialog
 * texts, size, two flags and a result callback, and each invoke passes them on in that same order
 * and returns Unit, so repeated invokes repeat the export call.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.activity.ToolbarActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class PdfExportInvoker implements Function0 {
    public final ToolbarActivity activity;
    public final File file;
    public final String title;
    public final String message;
    public final String positiveText;
    /**
     * Boxed Long, so it can hold null; it is handed to exportPdf unchanged.
     */
    public final Long size;
    public final boolean cancelable;
    public final boolean showProgress;
    /**
     * Result callback handed to exportPdf; it is not called here.
     */
    public final Function1 callback;

    public PdfExportInvoker(ToolbarActivity activity, File file, String title, String message, String positiveText,
            Long size, boolean cancelable, boolean showProgress, Function1 callback) {
        this.activity = activity;
        this.file = file;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.size = size;
        this.cancelable = cancelable;
        this.showProgress = showProgress;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        PdfToolsKt.exportPdf(activity, file, title, message, positiveText, size, cancelable, showProgress, callback);
        return Unit.INSTANCE;
    }}
