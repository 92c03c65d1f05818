/*
 * Deferred call that captures a Media, a BusEvent and a DesignEditorActivity at construction and
 * later hands all three to DesignEditorActivity.handleOnEventMainThread$lambda$33.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.BusEvent;
import com.dorderio.app.model.Media;

import kotlin.jvm.functions.Function0;

public final class DesignEditorMediaAction implements Function0 {
    public final DesignEditorActivity activity;
    public final BusEvent $item;
    public final Media $media;

    /**
     * The three values are stored unchanged in final fields; invoke passes them on in media,
     * event, activity order, which differs from the order the fields are declared in.
     */
    public DesignEditorMediaAction(Media media, BusEvent busEvent, DesignEditorActivity designEditorActivity) {
        this.$media = media;
        this.$item = busEvent;
        this.activity = designEditorActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return DesignEditorActivity.handleOnEventMainThread$lambda$33(this.$media, this.$item, this.activity);
    }
}
