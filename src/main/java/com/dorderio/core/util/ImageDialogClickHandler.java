/*
 * Binds a callback to one ImageItem, so that a one-argument hook hands that fixed item to the
 * callback and returns Unit, whatever it is called with.
 */
package com.dorderio.core.util;

public final class ImageDialogClickHandler implements kotlin.jvm.functions.Function1 {
    public final kotlin.jvm.functions.Function1 callback;
    public final com.dorderio.core.util.ImageProvider.Companion.ImageItem imageArgument;

    public ImageDialogClickHandler(kotlin.jvm.functions.Function1 callback, com.dorderio.core.util.ImageProvider.Companion.ImageItem imageArgument) {
        this.callback = callback;
        this.imageArgument = imageArgument;
    }

    @Override
    public final Object invoke(Object obj) {
        kotlin.jvm.functions.Function1 cb = this.callback;
        com.dorderio.core.util.ImageProvider.Companion.ImageItem img = this.imageArgument;
        // The obj received by invoke is ignored; the item captured at construction is what the
        // callback sees.
        cb.invoke(img);
        return kotlin.Unit.INSTANCE;
    }
}
