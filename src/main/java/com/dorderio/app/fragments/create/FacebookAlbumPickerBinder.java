package com.dorderio.app.fragments.create;

import com.dorderio.businesscards.R;
import com.dorderio.core.util.PicassoRequestsKt;
import com.squareup.picasso.RequestCreator;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Two-argument function for the modification lambda FacebookAlbumPicker.ViewHolder.bind passes to
 * loadImage for the "me" entry: it sets the person placeholder on the Picasso RequestCreator; the
 * recycler is not used.
 */
public final class FacebookAlbumPickerBinder implements Function2 {
    public FacebookAlbumPickerBinder() {
    }

    @Override
    public final Object invoke(Object p02, Object p12) {
        // Argument order matters: the Recycler comes first and the RequestCreator second; swapping
        // them fails the cast.
        PicassoRequestsKt.setPlaceholder((RequestCreator) p12, R.drawable.ic_person_gray_24dp);
        return Unit.INSTANCE;
    }

    public FacebookAlbumPickerBinder(int i) {
    }
}
