/*
 * Popup-menu listener fixed to a BrandKit screen and one BrandKitFont. Every selected item is
 * passed with both to BrandKit.onItemMenuSelected, and the click is always reported as handled.
 */
package com.dorderio.app.fragments.library;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.model.BrandKitFont;

public final class BrandKitMenuItemClickListener implements PopupMenu.OnMenuItemClickListener { public final BrandKit brandKit; public final BrandKitFont model; public BrandKitMenuItemClickListener(BrandKit brandKit, BrandKitFont model) { this.brandKit = brandKit; this.model = model; } @Override public final boolean onMenuItemClick(MenuItem menuItem) { BrandKit.onItemMenuSelected(this.brandKit, this.model, menuItem); return true; } }
