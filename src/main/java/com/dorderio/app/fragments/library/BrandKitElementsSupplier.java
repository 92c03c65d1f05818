/*
 * Kotlin no-argument function that returns the result of BrandKitElements.openDigitalCards each
 * time it is invoked.
 */
package com.dorderio.app.fragments.library;

public final class BrandKitElementsSupplier implements kotlin.jvm.functions.Function0 { public BrandKitElementsSupplier() {} @Override public final Object invoke() { return BrandKitElements.openDigitalCards(); } public BrandKitElementsSupplier(int i) {} }
