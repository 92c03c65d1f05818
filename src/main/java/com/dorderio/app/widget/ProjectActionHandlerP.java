/*
 * Kotlin three-argument function that casts its inputs to Project, JSONObject and Boolean, calls
 * Action.F with them, drops any result and always returns Boolean.FALSE.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

public final /* synthetic */ class ProjectActionHandlerP implements kotlin.jvm.functions.Function3 {
    public ProjectActionHandlerP() {
    }

    public /* synthetic */ ProjectActionHandlerP(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Action.F((Project) obj, (JSONObject) obj2, (Boolean) obj3);
        return Boolean.FALSE;
    }
}
