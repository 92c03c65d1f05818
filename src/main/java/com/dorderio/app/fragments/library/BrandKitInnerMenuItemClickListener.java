/*
 * Popup-menu listener bound to a BrandKitTexts screen. Each selection goes with that screen to
 * BrandKitTexts.EmptyViewHolder.onMoreMenuItemClick, and true is always returned.
 */
package com.dorderio.app.fragments.library;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class BrandKitInnerMenuItemClickListener implements PopupMenu.OnMenuItemClickListener { public final BrandKitTexts texts; public BrandKitInnerMenuItemClickListener(BrandKitTexts texts) { this.texts = texts; } @Override public final boolean onMenuItemClick(MenuItem menuItem) { BrandKitTexts.EmptyViewHolder.onMoreMenuItemClick(this.texts, menuItem); return true; } }
