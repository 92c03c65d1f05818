/*
 * Kotlin one-argument function that captures an asset, its NamedElementViewHolder and the
 * BrandKitElements screen. Invoking it casts the argument to String, hands all four values to
 * BrandKitElements.renameItemCallback in that order, and returns null.
 */
package com.dorderio.app.fragments.library;

import com.dorderio.app.model.BrandKitAsset;

import kotlin.jvm.functions.Function1;

public final class BrandKitElementsStringCallback implements Function1 { public final BrandKitAsset asset; public final BrandKitElements.NamedElementViewHolder holder; public final BrandKitElements elements; public BrandKitElementsStringCallback(BrandKitAsset asset, BrandKitElements.NamedElementViewHolder holder, BrandKitElements elements) { this.asset = asset; this.holder = holder; this.elements = elements; } @Override public final Object invoke(Object obj) { BrandKitElements.renameItemCallback(this.asset, this.holder, this.elements, (String) obj); return null; } }
