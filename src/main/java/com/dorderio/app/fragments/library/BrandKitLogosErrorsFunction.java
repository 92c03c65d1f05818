/*
 * Casts its argument to JSONObject and returns the result of the static toError helper called in
 * invoke; any other argument type throws ClassCastException.
 */
package com.dorderio.app.fragments.library;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class BrandKitLogosErrorsFunction implements Function1 {
  public BrandKitLogosErrorsFunction() {}

  @Override
  public final Object invoke(Object value) {
    return BrandKitElementsWithPlaceholders$LogosOrIconsViewHolder$onLogoAssetsLoaded$1$errors$2.toError((JSONObject) value);
  }

  public BrandKitLogosErrorsFunction(int i) {}
}
