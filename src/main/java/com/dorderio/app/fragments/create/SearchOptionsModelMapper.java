/*
 * A one-argument function that casts its input to BrandKitAsset and returns
 * SearchOptions.DefaultImpls.createMediaFromAsset for it; non-asset inputs throw
 * ClassCastException.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.BrandKitAsset;

import kotlin.jvm.functions.Function1;

public final class SearchOptionsModelMapper implements Function1 {
    public SearchOptionsModelMapper() {
    }

    @Override
    public final Object invoke(Object p0) {
        return SearchOptions.DefaultImpls.createMediaFromAsset((BrandKitAsset) p0);
    }

    public SearchOptionsModelMapper(int i) {
    }
}
