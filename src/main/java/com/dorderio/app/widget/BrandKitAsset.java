/*
 * Kotlin three-argument function that casts its inputs to Project, JSONObject and Boolean and
 * returns Action.B's result; a failed cast throws before Action.B runs.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

public final /* synthetic */ class BrandKitAsset implements kotlin.jvm.functions.Function3 {
    public BrandKitAsset() {
    }

    public /* synthetic */ BrandKitAsset(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return Action.B((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
