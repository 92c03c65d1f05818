/*
 * Bridges a two-argument Kotlin callback to the export bottom sheet's view binding: the
 * AlertBuilder and the View it receives are cast and passed, in that order, to bindExportView,
 * whose result is returned.
 */
package com.dorderio.app.activity.main;

import android.view.View;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function2;

public final class ExportBottomSheetClickFunction implements Function2 {
    public ExportBottomSheetClickFunction() {}

    @Override
    public final Object invoke(Object builder, Object view) {
        return DesignEditorActivity$showExportBottomSheet$1.bindExportView((AlertBuilder) builder, (View) view);
    }

    public ExportBottomSheetClickFunction(int i) {}
}
