/*
 * Two-argument Kotlin function that casts its arguments to a Recycler and a Picasso
 * RequestCreator, in that order, and returns RestrictedPicker.ImageOptionViewHolder.loadImage for
 * them.
 */
package com.dorderio.app.fragments.editor;

import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function2;

public final class RecyclerImageBinder implements Function2 {
    public RecyclerImageBinder() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return RestrictedPicker.ImageOptionViewHolder.loadImage((Recycler) obj, (RequestCreator) obj2);
    }

    public RecyclerImageBinder(int i) {}
}
