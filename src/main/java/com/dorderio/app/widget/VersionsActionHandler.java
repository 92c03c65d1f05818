package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

public final /* synthetic */ class VersionsActionHandler implements yb.p {
    public VersionsActionHandler() {
    }

    public /* synthetic */ VersionsActionHandler(int i) {
    }

    /**
     * Calls J0 on a null Action.VERSIONS reference, so J0 must stay static or this call throws
     * NullPointerException at runtime.
     */
    @Override // yb.p
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return ((Action.VERSIONS) null).J0((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
