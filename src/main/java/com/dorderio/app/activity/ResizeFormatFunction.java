/*
 * Kotlin one-argument dialog callback that carries a ResizeActivity, a LayoutFormat, a label and a
 * list. On invoke it casts its argument to a DialogInterface, passes the four captured values to
 * ResizeActivity$onEventMainThread$1.applyLayoutFormat, then returns Unit.
 */
package com.dorderio.app.activity;

import android.content.DialogInterface;

import com.dorderio.app.model.LayoutFormat;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResizeFormatFunction implements Function1 {
    public final ResizeActivity activity;
    public final LayoutFormat layoutFormat;
    public final String label;
    /**
     * Raw List, so the element type is not checked here.
     */
    public final List formats;

    public ResizeFormatFunction(ResizeActivity resizeActivity, LayoutFormat layoutFormat2, String str, List list) {
        this.activity = resizeActivity;
        this.layoutFormat = layoutFormat2;
        this.label = str;
        this.formats = list;
    }

    @Override
    public final Object invoke(Object obj) {
        ResizeActivity it = this.activity;
        LayoutFormat layoutFormat = this.layoutFormat;
        String str = this.label;
        List list = this.formats;
        DialogInterface dialogInterface = (DialogInterface) obj;
        ResizeActivity$onEventMainThread$1.applyLayoutFormat(it, layoutFormat, str, list);
        return Unit.INSTANCE;
    }
}
