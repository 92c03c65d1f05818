/*
 * Adapts Action.create to Kotlin's three-argument function type by casting the arguments to a
 * Project, a JSONObject and a Boolean, in that order. A wrong argument type throws
 * ClassCastException.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

import kotlin.jvm.functions.Function3;

public final class ProjectActionCreate implements Function3 {
    public ProjectActionCreate() {
    }

    public ProjectActionCreate(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return Action.create((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
