/*
 * Four-argument Kotlin function that casts its inputs to Project, JSONObject, ExportFlow and List
 * and invokes perform on DOWNLOAD_AS_MOV, returning whatever that action gives back.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;

import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.functions.Function4;

public final class MovExportAction implements Function4 {
    public MovExportAction() {}

    @Override
    public final Object invoke(Object project, Object json, Object flow, Object list) {
        return ExportOptions.MainAction.DOWNLOAD_AS_MOV.perform((Project) project, (JSONObject) json, (ExportFlow) flow, (List) list);
    }

    public MovExportAction(int i) {}
}
