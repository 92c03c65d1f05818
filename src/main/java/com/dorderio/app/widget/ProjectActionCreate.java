package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

import yb.p;

/**
 * Adapts a three-argument invoke to Action.create by casting each argument; a wrong argument type
 * fails with ClassCastException.
 */
public final class ProjectActionCreate implements p {
    public ProjectActionCreate() {
    }

    /**
     * The int argument is ignored; both constructors build the same stateless instance.
     */
    public ProjectActionCreate(int i) {
    }

    @Override // yb.p
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return Action.create((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
