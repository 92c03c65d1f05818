package com.dorderio.app.fragments.businesscard.dialog;

import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function2;

/**
 * Adapts SearchLogo.ViewHolder.loadImage to a two-argument function taking a Recycler and a
 * Picasso RequestCreator, in that order.
 */
public final class SearchLogoRecyclerFunction implements Function2 {
    public SearchLogoRecyclerFunction() {}

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return SearchLogo.ViewHolder.loadImage((Recycler) obj, (RequestCreator) obj2);
    }

    /**
     * The int argument is ignored; behaviour matches the no-arg constructor.
     */
    public SearchLogoRecyclerFunction(int i10) {}
}
