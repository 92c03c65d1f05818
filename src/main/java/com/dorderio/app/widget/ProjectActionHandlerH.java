/*
 * Kotlin three-argument function that casts its inputs to Project, JSONObject and Boolean, in that
 * order, and returns whatever Action.r gives back for them.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

public final /* synthetic */ class ProjectActionHandlerH implements kotlin.jvm.functions.Function3 {
    public ProjectActionHandlerH() {
    }

    public /* synthetic */ ProjectActionHandlerH(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return Action.r((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
