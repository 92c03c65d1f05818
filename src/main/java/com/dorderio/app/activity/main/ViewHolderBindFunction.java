/*
 * Adapts NotificationsActivity.ViewHolder.loadImage to a two-argument function. It casts the
 * arguments to a Recycler and a Picasso RequestCreator and returns loadImage's result.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function2;

public final class ViewHolderBindFunction implements Function2 {
    public ViewHolderBindFunction() {
    }

    public ViewHolderBindFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object hv, Object rq) {
        return NotificationsActivity.ViewHolder.loadImage((Recycler) hv, (RequestCreator) rq);
    }
}
