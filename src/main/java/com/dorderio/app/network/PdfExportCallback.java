/*
 * Captures a PdfExportService, an intent and a Project, and on invoke passes the String argument
 * to exportPdf between the intent and the project.
 */
package com.dorderio.app.network;

import android.content.Intent;

import com.dorderio.app.model.Project;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PdfExportCallback implements Function1 {
    public final PdfExportService pdfExportService;
    public final Intent intent;
    public final Project project;

    public PdfExportCallback(PdfExportService pdfExportService, Intent intent, Project project) {
        this.pdfExportService = pdfExportService;
        this.intent = intent;
        this.project = project;
    }

    @Override
    public final Object invoke(Object p0) {
        pdfExportService.exportPdf(intent, (String) p0, project);
        // Returns Unit, so the caller gets no result from the export call.
        return Unit.INSTANCE;
    }
}
