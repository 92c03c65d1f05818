/*
 * Kotlin two-argument function that casts its arguments to Recycler and Picasso RequestCreator and
 * returns the result of LogosOrIconsViewHolder.loadLogoImage for that pair.
 */
package com.dorderio.app.fragments.library;

import com.dorderio.core.base.recycler.Recycler;
import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function2;

public final class LogosOrIconsViewHolderBiFunction implements Function2 { public LogosOrIconsViewHolderBiFunction() {} @Override public final Object invoke(Object obj, Object obj2) { return BrandKitElementsWithPlaceholders.LogosOrIconsViewHolder.loadLogoImage((Recycler) obj, (RequestCreator) obj2); } public LogosOrIconsViewHolderBiFunction(int i) {} }
