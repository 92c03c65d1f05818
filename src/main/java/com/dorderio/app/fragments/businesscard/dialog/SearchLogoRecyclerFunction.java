package com.dorderio.app.fragments.businesscard.dialog;

import com.dorderio.businesscards.R;
import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * SearchLogo.ViewHolder's logo request change, taking a Recycler and a Picasso RequestCreator, in
 * that order: the logo fits its view, with the placeholder on error.
 */
public final class SearchLogoRecyclerFunction implements Function2 {
    public SearchLogoRecyclerFunction() {}

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        ((RequestCreator) obj2).fit().error(R.drawable.logo_placeholder);
        return Unit.INSTANCE;
    }

    /**
     * The int argument is ignored; behaviour matches the no-arg constructor.
     */
    public SearchLogoRecyclerFunction(int i10) {}
}
