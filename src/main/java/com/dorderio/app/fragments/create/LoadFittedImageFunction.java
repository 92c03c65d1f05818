/*
 * Casts its two arguments to a Recycler and a Picasso RequestCreator, passes both to
 * TemplatePlaceholderFiller.ImagePlaceholderViewHolder.loadFittedImage and returns its result as a
 * Kotlin Function2.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function2;

public final class LoadFittedImageFunction implements Function2 {
    public LoadFittedImageFunction() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return TemplatePlaceholderFiller.ImagePlaceholderViewHolder.loadFittedImage((Recycler) obj, (RequestCreator) obj2);
    }

    public LoadFittedImageFunction(int i) {}
}
