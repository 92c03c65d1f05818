/*
 * Kotlin one-argument function that casts its argument to BrandKitFont.Source and returns the
 * result of BrandKitContext.getSourceKey for it.
 */
package com.dorderio.app.fragments.library;

import com.dorderio.app.model.BrandKitFont;

import kotlin.jvm.functions.Function1;

public final class BrandKitContextCallback implements Function1 { public BrandKitContextCallback() {} @Override public final Object invoke(Object obj) { return BrandKitContext.getSourceKey((BrandKitFont.Source) obj); } public BrandKitContextCallback(int i) {} }
