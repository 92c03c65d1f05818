/*
 * Adapts FacebookAlbumPicker.albumFromJson to Kotlin's one-argument function type, so JSON objects
 * can be mapped through it as a lambda.
 */
package com.dorderio.app.fragments.create;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class FacebookAlbumParser implements Function1 {
    public FacebookAlbumParser() {}

    @Override
    public final Object invoke(Object obj) {
        return FacebookAlbumPicker.albumFromJson((JSONObject) obj);
    }

    /**
     * The int argument is ignored; instances built by either constructor behave the same.
     */
    public FacebookAlbumParser(int i) {}
}
