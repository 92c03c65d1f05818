/*
 * Popup-menu listener fixed to one BrandKitColors screen and one BrandKitColor. Each menu
 * selection is forwarded with both to BrandKitColors.onColorMenu and is always reported as handled
 * by returning true.
 */
package com.dorderio.app.fragments.library;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.model.BrandKitColor;

public final class BrandKitColorsMenuItemClickListener implements PopupMenu.OnMenuItemClickListener { public final BrandKitColors colors; public final BrandKitColor color; public BrandKitColorsMenuItemClickListener(BrandKitColors colors, BrandKitColor color) { this.colors = colors; this.color = color; } @Override public final boolean onMenuItemClick(MenuItem menuItem) { BrandKitColors.onColorMenu(this.colors, this.color, menuItem); return true; } }
