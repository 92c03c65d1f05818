/*
 * Exposes BrandKitField.mapField as a Kotlin one-argument function; the argument must be a
 * BrandKitField or the cast throws.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

public final class BrandKitBMapper implements Function1 {
    public BrandKitBMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return BrandKitField.mapField((BrandKitField) p0);
    }

    public BrandKitBMapper(int i) {}
}
