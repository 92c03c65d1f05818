/*
 * Adapts Action.fetch to Kotlin's three-argument function type by casting its inputs to a Project,
 * a JSONObject and a Boolean, in that order. It returns fetch's result as an Object.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

import kotlin.jvm.functions.Function3;

public final class ProjectActionFetch implements Function3 {
    public ProjectActionFetch() {
    }

    public ProjectActionFetch(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return Action.fetch((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
