/*
 * Four-argument Kotlin function that passes a Project, a JSONObject, an ExportFlow and a List,
 * cast in that order, to the convert-to-jpg export action's execute method and returns its result.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;

import java.util.List;

import org.json.JSONObject;

public final class ConvertToJpgFunction implements kotlin.jvm.functions.Function4 {
    public ConvertToJpgFunction() {}

    @Override
    public final Object invoke(Object project, Object json, Object flow, Object items) {
        return ((ExportOptions.MainAction.CONVERT_TO_JPG) null)
                .execute((Project) project, (JSONObject) json, (ExportFlow) flow, (List) items);
    }

    public ConvertToJpgFunction(int i) {}
}
