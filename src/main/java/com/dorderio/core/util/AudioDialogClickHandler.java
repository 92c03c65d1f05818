/*
 * Binds a callback to one AudioFile, so that a one-argument hook forwards that fixed file to the
 * callback and returns Unit, whatever value it receives.
 */
package com.dorderio.core.util;

public final class AudioDialogClickHandler implements kotlin.jvm.functions.Function1 {
    public final kotlin.jvm.functions.Function1 callback;
    public final com.dorderio.core.util.AudioProvider.AudioFile audioArgument;

    public AudioDialogClickHandler(kotlin.jvm.functions.Function1 callback, com.dorderio.core.util.AudioProvider.AudioFile audioArgument) {
        this.callback = callback;
        this.audioArgument = audioArgument;
    }

    @Override
    public final Object invoke(Object obj) {
        kotlin.jvm.functions.Function1 cb = this.callback;
        com.dorderio.core.util.AudioProvider.AudioFile audio = this.audioArgument;
        // The incoming obj is discarded and the captured audioArgument is passed instead, so each
        // instance delivers the same file.
        cb.invoke(audio);
        return kotlin.Unit.INSTANCE;
    }
}
