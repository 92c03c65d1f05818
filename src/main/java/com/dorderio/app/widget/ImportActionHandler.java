/*
 * Kotlin three-argument function that casts its inputs to Project, JSONObject and Boolean and
 * returns the result of J0, reached through the Action.IMPORT type, unchanged.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

public final /* synthetic */ class ImportActionHandler implements kotlin.jvm.functions.Function3 {
    public ImportActionHandler() {
    }

    public /* synthetic */ ImportActionHandler(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return ((Action.IMPORT) null).J0((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
