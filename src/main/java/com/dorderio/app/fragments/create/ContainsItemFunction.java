/*
 * Acts as a membership test: given a Media, it returns a boxed Boolean telling whether the
 * picker's items collection contains it at the moment of the call.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.Media;

import kotlin.jvm.functions.Function1;

public final class ContainsItemFunction implements Function1 {
    public final InstagramPhotoPicker $this;

    public ContainsItemFunction(InstagramPhotoPicker instagramPhotoPicker) {
        this.$this = instagramPhotoPicker;
    }

    @Override
    public final Object invoke(Object obj) {
        return Boolean.valueOf(this.$this.items.contains((Media) obj));
    }
}
