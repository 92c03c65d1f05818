/*
 * Kotlin three-argument function that casts its inputs to Project, JSONObject and Boolean, in that
 * order, and returns whatever Action.O gives back for them.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

public final /* synthetic */ class ProjectActionHandlerS implements kotlin.jvm.functions.Function3 {
    public ProjectActionHandlerS() {
    }

    public /* synthetic */ ProjectActionHandlerS(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return Action.O((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
