/*
 * Four-argument Kotlin function that hands a Project, a JSONObject, an ExportFlow and a List, cast
 * in that order, to the add-video-overlay export action's execute method and returns its result.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;

import java.util.List;

import org.json.JSONObject;

public final class AddVideoOverlayFunction implements kotlin.jvm.functions.Function4 {
    public AddVideoOverlayFunction() {}

    @Override
    public final Object invoke(Object project, Object json, Object flow, Object items) {
        return ((ExportOptions.MainAction.ADD_VIDEO_OVERLAY) null)
                .execute((Project) project, (JSONObject) json, (ExportFlow) flow, (List) items);
    }

    public AddVideoOverlayFunction(int i) {}
}
