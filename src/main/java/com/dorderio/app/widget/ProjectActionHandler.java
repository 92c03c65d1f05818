/*
 * Adapts Action.handle to Kotlin's three-argument function type by casting the arguments to a
 * Project, a JSONObject and a Boolean, in that order. A mismatched type throws ClassCastException.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

import kotlin.jvm.functions.Function3;

public final class ProjectActionHandler implements Function3 {
    public ProjectActionHandler() {
    }

    public ProjectActionHandler(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return Action.handle((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
