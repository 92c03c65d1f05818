/*
 * Kotlin three-argument function that passes a Project, a JSONObject and a Boolean to Action.w,
 * drops any result and always returns Boolean.FALSE.
 */
package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

public final /* synthetic */ class DialogUtils implements kotlin.jvm.functions.Function3 {
    public DialogUtils() {
    }

    public /* synthetic */ DialogUtils(int i) {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Action.w((Project) obj, (JSONObject) obj2, (Boolean) obj3);
        return Boolean.FALSE;
    }
}
