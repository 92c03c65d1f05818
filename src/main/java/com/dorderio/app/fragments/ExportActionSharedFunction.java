/*
 * Four-argument Kotlin function that forwards a Project, a JSONObject, an ExportFlow and a List,
 * cast in that order, to ExportOptions.MainAction.onProjectShared and returns whatever that
 * handler returns.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;

import java.util.List;

import org.json.JSONObject;

public final class ExportActionSharedFunction implements kotlin.jvm.functions.Function4 {
    public ExportActionSharedFunction() {}

    @Override
    public final Object invoke(Object project, Object json, Object flow, Object items) {
        return ExportOptions.MainAction.onProjectShared((Project) project, (JSONObject) json, (ExportFlow) flow, (List) items);
    }

    public ExportActionSharedFunction(int i) {}
}
