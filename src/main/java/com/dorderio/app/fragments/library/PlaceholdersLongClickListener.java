/*
 * Long-click listener that captures the BrandKitElementsWithPlaceholders screen, a
 * PlaceholdersViewHolder and a String key. Each long click sends these with the view to
 * PlaceholdersViewHolder.onPlaceholderLongClick and returns true to consume the event.
 */
package com.dorderio.app.fragments.library;

import android.view.View;

public final class PlaceholdersLongClickListener implements View.OnLongClickListener { public final BrandKitElementsWithPlaceholders elements; public final BrandKitElementsWithPlaceholders.PlaceholdersViewHolder holder; public final String key; public PlaceholdersLongClickListener(BrandKitElementsWithPlaceholders elements, BrandKitElementsWithPlaceholders.PlaceholdersViewHolder holder, String key) { this.elements = elements; this.holder = holder; this.key = key; } @Override public final boolean onLongClick(View view) { BrandKitElementsWithPlaceholders.PlaceholdersViewHolder.onPlaceholderLongClick(this.elements, this.holder, this.key, view); return true; } }
