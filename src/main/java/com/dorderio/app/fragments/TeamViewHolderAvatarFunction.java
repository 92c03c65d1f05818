/*
 * Two-argument Kotlin function that casts a Recycler and a Picasso RequestCreator and hands them
 * to Team.ViewHolder.loadAvatar, returning that method's result to the caller.
 */
package com.dorderio.app.fragments;

import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

public final class TeamViewHolderAvatarFunction implements kotlin.jvm.functions.Function2 {
    public TeamViewHolderAvatarFunction() {}

    @Override
    public final Object invoke(Object recycler, Object request) {
        return Team.ViewHolder.loadAvatar((Recycler) recycler, (RequestCreator) request);
    }

    public TeamViewHolderAvatarFunction(int i) {}
}
