/*
 * One-argument Kotlin function that casts its argument to a JSONObject and returns
 * OnlineElementPicker$fetchCategories$1.nameOf for it.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class OnlineCategoryParser implements Function1 {
    public OnlineCategoryParser() {}

    @Override
    public final Object invoke(Object obj) {
        return OnlineElementPicker$fetchCategories$1.nameOf((JSONObject) obj);
    }

    public OnlineCategoryParser(int i) {}
}
