/*
 * Popup-menu listener that captures the screen, a BrandKitAsset, a PlaceholdersViewHolder, the
 * parent ViewGroup and a String key. It passes all five with the selected item to
 * PlaceholdersViewHolder.onPlaceholderMenuItemClick.
 */
package com.dorderio.app.fragments.library;

import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.model.BrandKitAsset;

/**
 * Returning true after the call marks every item selection as handled, whatever the forwarded
 * method did with it.
 */
public final class PlaceholdersMenuItemClickListener implements PopupMenu.OnMenuItemClickListener { public final BrandKitElementsWithPlaceholders elements; public final BrandKitAsset asset; public final BrandKitElementsWithPlaceholders.PlaceholdersViewHolder holder; public final ViewGroup parent; public final String key; public PlaceholdersMenuItemClickListener(BrandKitElementsWithPlaceholders elements, BrandKitAsset asset, BrandKitElementsWithPlaceholders.PlaceholdersViewHolder holder, ViewGroup parent, String key) { this.elements = elements; this.asset = asset; this.holder = holder; this.parent = parent; this.key = key; } @Override public final boolean onMenuItemClick(MenuItem menuItem) { BrandKitElementsWithPlaceholders.PlaceholdersViewHolder.onPlaceholderMenuItemClick(this.elements, this.asset, this.holder, this.parent, this.key, menuItem); return true; } }
