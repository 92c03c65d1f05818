/*
 * Builds a BulletSpan, handing its three int arguments to the constructor unchanged and in order.
 */
package com.dorderio.app.fragments.editor;

import android.text.style.BulletSpan;

public final class BulletSpanFactory {
    public static BulletSpan create(int bulletRadius, int indent, int gapWidth) {
        return new BulletSpan(bulletRadius, indent, gapWidth);
    }
}
