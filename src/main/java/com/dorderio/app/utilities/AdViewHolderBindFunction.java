/*
 * Adapts OurAdList.AdViewHolder.loadImageOrPlaceholder to Kotlin's two-argument Function2, casting
 * the first argument to Recycler and the second to RequestCreator, and returns that call's result.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function2;

public final class AdViewHolderBindFunction implements Function2 {
    public AdViewHolderBindFunction() {
    }

    @Override
    public final Object invoke(Object first, Object second) {
        return OurAdList.AdViewHolder.loadImageOrPlaceholder((Recycler) first, (RequestCreator) second);
    }

    public AdViewHolderBindFunction(int i) {
    }
}
