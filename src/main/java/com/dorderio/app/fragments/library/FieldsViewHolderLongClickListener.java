/*
 * Long-click listener that captures a FieldsViewHolder and its BrandKitElementsWithPlaceholders
 * screen. Each long click passes both with the view to FieldsViewHolder.onFieldLongClick and
 * returns true, so the long click is consumed.
 */
package com.dorderio.app.fragments.library;

import android.view.View;

public final class FieldsViewHolderLongClickListener implements View.OnLongClickListener { public final BrandKitElementsWithPlaceholders.FieldsViewHolder holder; public final BrandKitElementsWithPlaceholders elements; public FieldsViewHolderLongClickListener(BrandKitElementsWithPlaceholders.FieldsViewHolder holder, BrandKitElementsWithPlaceholders elements) { this.holder = holder; this.elements = elements; } @Override public final boolean onLongClick(View view) { BrandKitElementsWithPlaceholders.FieldsViewHolder.onFieldLongClick(this.holder, this.elements, view); return true; } }
