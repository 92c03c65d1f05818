/*
 * Binds a callback to one VideoResult, so that a one-argument hook forwards that fixed result to
 * the callback and returns Unit, whatever value arrives.
 */
package com.dorderio.core.util;

public final class VideoDialogClickHandler implements kotlin.jvm.functions.Function1 {
    public final kotlin.jvm.functions.Function1 callback;
    public final com.dorderio.core.util.VideoProvider.Companion.VideoResult videoArgument;

    public VideoDialogClickHandler(kotlin.jvm.functions.Function1 callback, com.dorderio.core.util.VideoProvider.Companion.VideoResult videoArgument) {
        this.callback = callback;
        this.videoArgument = videoArgument;
    }

    @Override
    public final Object invoke(Object obj) {
        kotlin.jvm.functions.Function1 cb = this.callback;
        com.dorderio.core.util.VideoProvider.Companion.VideoResult video = this.videoArgument;
        // The argument obj plays no part; every call on the same instance delivers the video
        // captured at construction.
        cb.invoke(video);
        return kotlin.Unit.INSTANCE;
    }
}
