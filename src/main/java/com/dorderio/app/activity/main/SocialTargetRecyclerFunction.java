/*
 * Two-argument function that casts its inputs to Recycler and Picasso's RequestCreator and
 * forwards them to SocialTargetPickerActivity.ViewHolder.bind$lambda$0, returning its result.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function2;

public final class SocialTargetRecyclerFunction implements Function2 {
    public SocialTargetRecyclerFunction() {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return SocialTargetPickerActivity.ViewHolder.bind$lambda$0((Recycler) obj, (RequestCreator) obj2);
    }

    public SocialTargetRecyclerFunction(int i) {
    }
}
