/*
 * Popup-menu listener that captures a BrandKitElements screen, the BrandKitAsset the menu was
 * opened for, and its position. Each selection passes these with the menu item to
 * BrandKitElements.onMenuItemClicked and returns true, so the click counts as handled.
 */
package com.dorderio.app.fragments.library;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.model.BrandKitAsset;

public final class BrandKitElementsMenuItemClickListener implements PopupMenu.OnMenuItemClickListener { public final BrandKitElements elements; public final BrandKitAsset asset; public final int position; public BrandKitElementsMenuItemClickListener(BrandKitElements elements, BrandKitAsset asset, int position) { this.elements = elements; this.asset = asset; this.position = position; } @Override public final boolean onMenuItemClick(MenuItem menuItem) { BrandKitElements.onMenuItemClicked(this.elements, this.asset, this.position, menuItem); return true; } }
