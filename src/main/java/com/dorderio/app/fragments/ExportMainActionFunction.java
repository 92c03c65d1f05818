/*
 * Four-argument Kotlin function that casts its inputs to Project, JSONObject, ExportFlow and List
 * and passes them in that order to ExportOptions.MainAction.performAction.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;

import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.functions.Function4;

public final class ExportMainActionFunction implements Function4 {
    public ExportMainActionFunction() {}

    @Override
    public final Object invoke(Object project, Object json, Object flow, Object list) {
        ExportOptions.MainAction.performAction((Project) project, (JSONObject) json, (ExportFlow) flow, (List) list);
        // True is reported whenever performAction returns without throwing.
        return Boolean.TRUE;
    }

    public ExportMainActionFunction(int i) {}
}
