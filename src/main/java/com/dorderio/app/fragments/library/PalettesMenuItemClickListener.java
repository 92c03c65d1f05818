/*
 * Popup-menu listener that captures a screen, a color, a palette view holder, a palette and a
 * nullable Integer position. It forwards them with the selected item to
 * PalettesViewHolderClicksKt.onPaletteMenuItemClick and always returns true.
 */
package com.dorderio.app.fragments.library;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.model.BrandKitColor;
import com.dorderio.app.model.BrandKitPalette;

/**
 * The holder is passed twice, as the first and the fourth argument. The position is a boxed
 * Integer and is passed on as is, null included.
 */
public final class PalettesMenuItemClickListener implements PopupMenu.OnMenuItemClickListener { public final BrandKitElementsWithPlaceholders elements; public final BrandKitColor color; public final BrandKitElementsWithPlaceholders.PalettesViewHolder holder; public final BrandKitPalette palette; public final Integer position; public PalettesMenuItemClickListener(BrandKitElementsWithPlaceholders elements, BrandKitColor color, BrandKitElementsWithPlaceholders.PalettesViewHolder holder, BrandKitPalette palette, Integer position) { this.elements = elements; this.color = color; this.holder = holder; this.palette = palette; this.position = position; } @Override public final boolean onMenuItemClick(MenuItem menuItem) { PalettesViewHolderClicksKt.onPaletteMenuItemClick(this.holder, this.elements, this.color, this.holder, this.palette, this.position, menuItem); return true; } }
