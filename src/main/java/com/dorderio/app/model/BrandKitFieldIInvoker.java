/*
 * Captures seven values once at construction and passes them to BrandKitField.showPopup on every
 * invoke, returning that call's result. The fields are final, so repeated invocations reuse the
 * same lists, views, dialog and callback.
 */
package com.dorderio.app.model;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function0;

import java.util.List;

public final class BrandKitFieldIInvoker implements Function0 {
    public final List items;

    public final View anchorView;

    public final Activity activity;

    public final AlertDialog alertDialog;

    public final List entries;

    public final List fields;

    public final Function0 callback;

    /**
     * The lists are stored by reference, so later changes made to them elsewhere are seen by
     * subsequent invoke calls.
     */
    public BrandKitFieldIInvoker(List items1, View anchorView1, Activity activity1,
            AlertDialog alertDialog1, List entries1, List fields1, Function0 callback1) {
        items = items1;
        anchorView = anchorView1;
        activity = activity1;
        alertDialog = alertDialog1;
        entries = entries1;
        fields = fields1;
        callback = callback1;
    }

    @Override
    public final Object invoke() {
        return BrandKitField.showPopup(items, anchorView, activity, alertDialog, entries, fields, callback);
    }
}
