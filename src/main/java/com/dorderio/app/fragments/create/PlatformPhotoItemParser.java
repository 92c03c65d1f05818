/*
 * One-argument Kotlin function that casts its argument to a JSONObject and returns the result of
 * PlatformPhotoPicker$fetchItems$1$1.hasThumbnail for it.
 */
package com.dorderio.app.fragments.create;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class PlatformPhotoItemParser implements Function1 {
    public PlatformPhotoItemParser() {}

    @Override
    public final Object invoke(Object obj) {
        return PlatformPhotoPicker$fetchItems$1$1.hasThumbnail((JSONObject) obj);
    }

    public PlatformPhotoItemParser(int i) {}
}
