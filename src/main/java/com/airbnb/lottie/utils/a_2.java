/*
 * Holds a drop shadow as radius a, offsets b and c, and ARGB color d, and applies it either to a
 * Paint or to an OffscreenLayer.a_2. The apply methods that take an alpha scale the color's own
 * alpha by an opacity clamped to 0..255. On a Paint, a resulting alpha of zero clears the shadow.
 * The o method rewrites the offsets and radius in place through a Matrix, reusing the scratch
 * array e.
 */
package com.airbnb.lottie.utils;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.Nullable;

import mathutils.AlphaMath;
import mathutils.MathUtils;

public class a_2 {

    /**
     * Scratch array for o, created on first use; both constructors set it to null, so a copy never
     * shares the original's array.
     */
    @Nullable
    public float[] e;

    public float a = 0.0f;

    public float b = 0.0f;

    public float c = 0.0f;

    public int d = 0;

    public a_2(float radius, float dx, float dy, int color) {
        this.a = radius;
        this.b = dx;
        this.c = dy;
        this.d = color;
        this.e = null;
    }

    public a_2(a_2 other) {
        this.a = other.a;
        this.b = other.b;
        this.c = other.c;
        this.d = other.d;
        this.e = null;
    }

    public void a(Paint paint) {
        if (Color.alpha(this.d) > 0) {
            // Math.max keeps the radius above zero, because Paint.setShadowLayer removes the
            // shadow layer when the radius is 0.
            paint.setShadowLayer(Math.max(this.a, Float.MIN_VALUE), this.b, this.c, this.d);
        } else {
            paint.clearShadowLayer();
        }
    }

    public void c(int alpha, Paint paint) {
        // An alpha outside 0..255 is clamped before it is combined with the color's alpha, and
        // only the combined value decides whether a shadow is set.
        int shadowAlpha = AlphaMath.combine(Color.alpha(this.d), MathUtils.clamp(alpha, 0, 255));
        if (shadowAlpha > 0) {
            paint.setShadowLayer(Math.max(this.a, Float.MIN_VALUE), this.b, this.c, Color.argb(shadowAlpha, Color.red(this.d), Color.green(this.d), Color.blue(this.d)));
        } else {
            paint.clearShadowLayer();
        }
    }

    public void b(OffscreenLayer.a_2 layer) {
        if (Color.alpha(this.d) > 0) {
            // Stores this instance, not a copy, so later setter calls on this shadow change what
            // the layer draws.
            layer.d = this;
        } else {
            layer.d = null;
        }
    }

    public void d(int alpha, OffscreenLayer.a_2 layer) {
        // Copies first so that scaling the alpha in i leaves this shadow's color alone. Unlike b,
        // this sets a shadow on the layer even when the scaled alpha is zero.
        a_2 shadow = new a_2(this);
        layer.d = shadow;
        shadow.i(alpha);
    }

    public int e() {
        return this.d;
    }

    public float f() {
        return this.b;
    }

    public float g() {
        return this.c;
    }

    public float h() {
        return this.a;
    }

    public void i(int alpha) {
        int colorAlpha = Color.alpha(this.d);
        // Example: color alpha 200 with alpha 128 gives round(128 * 200 / 255.0) = round(100.39) =
        // 100, and the RGB channels stay unchanged.
        this.d = Color.argb(Math.round(MathUtils.clamp(alpha, 0, 255) * colorAlpha / 255.0f), Color.red(this.d), Color.green(this.d), Color.blue(this.d));
    }

    public boolean j(a_2 other) {
        // Uses exact float equality and ignores the scratch array e.
        return this.a == other.a && this.b == other.b && this.c == other.c && this.d == other.d;
    }

    public void k(int color) {
        this.d = color;
    }

    public void l(float dx) {
        this.b = dx;
    }

    public void m(float dy) {
        this.c = dy;
    }

    public void n(float radius) {
        this.a = radius;
    }

    public void o(Matrix matrix) {
        if (null == this.e) {
            this.e = new float[2];
        }
        float[] vector = this.e;
        vector[0] = this.b;
        vector[1] = this.c;
        // mapVectors applies the matrix's scale, rotation and skew but not its translation, so the
        // offsets move as directions; mapRadius returns the mean radius after the transform.
        matrix.mapVectors(vector);
        float[] mappedVector = this.e;
        this.b = mappedVector[0];
        this.c = mappedVector[1];
        this.a = matrix.mapRadius(this.a);
    }

    /**
     * Leaves the radius, offsets and color at zero. A zero color is fully transparent, so a and b
     * clear the shadow until a color is set.
     */
    public a_2() {
    }
}
