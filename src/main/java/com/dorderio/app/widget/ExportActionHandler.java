/*
 * Kotlin three-argument function that casts its inputs to Project, JSONObject and Boolean and
 * returns the result of J0, reached through the Action.EXPORT type, unchanged.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

public final /* synthetic */ class ExportActionHandler implements kotlin.jvm.functions.Function3 {
    public ExportActionHandler() {
    }

    public /* synthetic */ ExportActionHandler(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return ((Action.EXPORT) null).J0((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
