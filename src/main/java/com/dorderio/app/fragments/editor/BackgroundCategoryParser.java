/*
 * One-argument Kotlin function mapping a JSONObject to the result of
 * BackgroundPicker$fetchCategories$1.getName; any other argument type fails the cast with
 * ClassCastException.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class BackgroundCategoryParser implements Function1 {
    public BackgroundCategoryParser() {}

    @Override
    public final Object invoke(Object obj) {
        return BackgroundPicker$fetchCategories$1.getName((JSONObject) obj);
    }

    public BackgroundCategoryParser(int i) {}
}
