/*
 * A one-argument function that casts its input to String and returns
 * EditCard.SlugViewHolder.mapSlug of it; any non-String input throws ClassCastException.
 */
package com.dorderio.app.fragments.businesscard.main;

import kotlin.jvm.functions.Function1;

public final class SlugViewHolderMapper implements Function1 {
    public SlugViewHolderMapper() {
    }

    @Override
    public final Object invoke(Object p02) {
        return EditCard.SlugViewHolder.mapSlug((String) p02);
    }

    public SlugViewHolderMapper(int i) {
    }
}
