/*
 * Window-insets listener that captures two flags, three integer offsets and a callback at
 * construction. On every insets dispatch, it hands all of them, with the view and insets, to
 * EnvironmentKt.applyInsetsWithPadding. It then returns the same insets object it received.
 */
package com.dorderio.core.base;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final boolean consumeTop;
    public final int marginStart;
    public final int marginTop;
    public final int marginEnd;
    public final boolean consumeBottom;
    public final Function2 insetsCallback;

    /**
     * The arguments are stored under the names given here and passed on in this same order. Any
     * change to applyInsetsWithPadding's parameter order must be mirrored both here and at the
     * call below.
     */
    public PaddingInsetsListener(boolean consumeTop, int marginStart, int marginTop, int marginEnd, boolean consumeBottom, Function2 insetsCallback) {
        this.consumeTop = consumeTop;
        this.marginStart = marginStart;
        this.marginTop = marginTop;
        this.marginEnd = marginEnd;
        this.consumeBottom = consumeBottom;
        this.insetsCallback = insetsCallback;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        EnvironmentKt.applyInsetsWithPadding(this.consumeTop, this.marginStart, this.marginTop, this.marginEnd, this.consumeBottom, this.insetsCallback, view, windowInsetsCompat);
        return windowInsetsCompat;
    }
}
