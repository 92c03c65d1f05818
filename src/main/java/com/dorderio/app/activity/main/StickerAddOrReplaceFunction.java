/*
 * Four-argument Kotlin callback that forwards a drawable-sticker result to onDrawableResult: the
 * editor activity, a String value, a Throwable error and a JSONObject, cast in that order, with
 * the handler's result returned unchanged.
 */
package com.dorderio.app.activity.main;

import org.json.JSONObject;

import kotlin.jvm.functions.Function4;

public final class StickerAddOrReplaceFunction implements Function4 {
    public StickerAddOrReplaceFunction() {}

    @Override
    public final Object invoke(Object activity, Object value, Object error, Object json) {
        return StickerViewEditorActivity$addOrReplaceDrawableSticker$2.onDrawableResult((StickerViewEditorActivity) activity,
                (String) value, (Throwable) error, (JSONObject) json);
    }

    public StickerAddOrReplaceFunction(int i) {}
}
