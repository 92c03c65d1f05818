/*
 * Touch listener bound to one Layers view holder and its Layers screen. Each touch is forwarded
 * with both to Layers.ViewHolder.handleTouch, and the event is always reported as consumed.
 */
package com.dorderio.app.fragments.editor;

import android.view.MotionEvent;
import android.view.View;

public final class LayersTouchListener implements View.OnTouchListener { public final Layers.ViewHolder holder; public final Layers layers; public LayersTouchListener(Layers.ViewHolder holder, Layers layers) { this.holder = holder; this.layers = layers; } @Override public final boolean onTouch(View view, MotionEvent motionEvent) { Layers.ViewHolder.handleTouch(this.holder, this.layers, view, motionEvent); return true; } }
