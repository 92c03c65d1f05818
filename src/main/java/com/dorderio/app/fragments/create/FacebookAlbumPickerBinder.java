package com.dorderio.app.fragments.create;

import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function2;

/**
 * Two-argument function that forwards a recycler and a Picasso RequestCreator to
 * FacebookAlbumPicker.ViewHolder.loadImage.
 */
public final class FacebookAlbumPickerBinder implements Function2 {
    public FacebookAlbumPickerBinder() {
    }

    @Override
    public final Object invoke(Object p02, Object p12) {
        // Argument order matters: the Recycler comes first and the RequestCreator second; swapping
        // them fails the casts.
        return FacebookAlbumPicker.ViewHolder.loadImage((Recycler) p02, (RequestCreator) p12);
    }

    public FacebookAlbumPickerBinder(int i) {
    }
}
