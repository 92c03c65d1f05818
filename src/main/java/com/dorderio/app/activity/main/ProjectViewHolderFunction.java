/*
 * Maps a MediaItem to the title ProjectViewHolder.getMediaTitle gives it, casting the single
 * argument before the call.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.MediaItem;

import kotlin.jvm.functions.Function1;

public final class ProjectViewHolderFunction implements Function1 {
    public ProjectViewHolderFunction() {
    }

    public ProjectViewHolderFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return ProjectViewHolder.getMediaTitle((MediaItem) it);
    }
}
