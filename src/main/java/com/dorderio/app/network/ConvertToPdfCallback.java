/*
 * Bundles a ConvertToPdfService call: it captures the service, an intent, input and output paths
 * and preferences, and when invoked with a String result forwards them all to
 * ConvertToPdfService.handleConverted.
 */
package com.dorderio.app.network;

import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ConvertToPdfCallback implements Function1 {
    public final ConvertToPdfService convertService;
    public final Intent intent;
    public final String inputPath;
    public final String outputPath;
    public final SharedPreferences preferences;

    public ConvertToPdfCallback(ConvertToPdfService convertService, Intent intent, String inputPath, String outputPath,
            SharedPreferences preferences) {
        this.convertService = convertService;
        this.intent = intent;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.preferences = preferences;
    }

    @Override
    public final Object invoke(Object p0) {
        // The result string goes third, between the intent and the captured input path; the
        // function then returns Unit, so callers get no value back.
        ConvertToPdfService.handleConverted(convertService, intent, (String) p0, inputPath, outputPath, preferences);
        return Unit.INSTANCE;
    }
}
