/*
 * Kotlin one-argument function that casts its argument to an org.json JSONObject and returns the
 * result of BrandKitElements.parseFolderJson for it.
 */
package com.dorderio.app.fragments.library;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class BrandKitElementsJsonCallback implements Function1 { public BrandKitElementsJsonCallback() {} @Override public final Object invoke(Object obj) { return BrandKitElements.parseFolderJson((JSONObject) obj); } public BrandKitElementsJsonCallback(int i) {} }
