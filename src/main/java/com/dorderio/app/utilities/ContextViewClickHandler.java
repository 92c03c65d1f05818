/*
 * Click listener that, on any click, passes the context and view captured at construction to
 * UtilsKt.handleViewAction.
 */
package com.dorderio.app.utilities;

import android.content.Context;
import android.view.View;

public final class ContextViewClickHandler implements View.OnClickListener {
    public final Context context;
    public final View view;

    public ContextViewClickHandler(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view argument is not read; the view stored at construction is passed
        // instead.
        UtilsKt.handleViewAction(context, this.view);
    }}
