/*
 * Kotlin three-argument function that casts its inputs to Project, JSONObject and Boolean, calls
 * Action.G with them, drops any result and always returns Boolean.FALSE.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

public final /* synthetic */ class ProjectActionHandlerI implements kotlin.jvm.functions.Function3 {
    public ProjectActionHandlerI() {
    }

    public /* synthetic */ ProjectActionHandlerI(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Action.G((Project) obj, (JSONObject) obj2, (Boolean) obj3);
        return Boolean.FALSE;
    }
}
