/*
 * Kotlin one-argument function bound to a BrandKitColors screen and one color. It casts the
 * argument to String, passes all three to BrandKitColors.renameColorResult, and returns null.
 */
package com.dorderio.app.fragments.library;

import com.dorderio.app.model.BrandKitColor;

import kotlin.jvm.functions.Function1;

public final class BrandKitColorsStringCallback implements Function1 { public final BrandKitColors colors; public final BrandKitColor color; public BrandKitColorsStringCallback(BrandKitColors colors, BrandKitColor color) { this.colors = colors; this.color = color; } @Override public final Object invoke(Object obj) { BrandKitColors.renameColorResult(this.colors, this.color, (String) obj); return null; } }
