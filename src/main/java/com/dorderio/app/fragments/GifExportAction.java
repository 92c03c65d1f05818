/*
 * Four-argument Kotlin function that casts its inputs to Project, JSONObject, ExportFlow and List
 * and runs perform on the DOWNLOAD_AS_GIF main action with them, returning that result unchanged.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;

import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.functions.Function4;

public final class GifExportAction implements Function4 {
    public GifExportAction() {}

    @Override
    public final Object invoke(Object project, Object json, Object flow, Object list) {
        return ExportOptions.MainAction.DOWNLOAD_AS_GIF.perform((Project) project, (JSONObject) json, (ExportFlow) flow, (List) list);
    }

    public GifExportAction(int i) {}
}
