/*
 * Popup-menu listener that captures a BrandKitTexts screen, one BrandKitText and its position.
 * Each selection forwards these with the menu item to BrandKitTexts.onItemMenuClick and is always
 * reported as handled.
 */
package com.dorderio.app.fragments.library;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.model.BrandKitText;

public final class BrandKitGroupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener { public final BrandKitTexts texts; public final BrandKitText text; public final int position; public BrandKitGroupMenuItemClickListener(BrandKitTexts texts, BrandKitText text, int position) { this.texts = texts; this.text = text; this.position = position; } @Override public final boolean onMenuItemClick(MenuItem menuItem) { BrandKitTexts.onItemMenuClick(this.texts, this.text, this.position, menuItem); return true; } }
