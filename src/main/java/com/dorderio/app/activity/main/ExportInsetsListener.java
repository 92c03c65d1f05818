package com.dorderio.app.activity.main;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import yb.o_2;

public final class ExportInsetsListener implements o_2 {
    public ExportInsetsListener() {
    }

    public ExportInsetsListener(int i) {
    }
    
    @Override
    public final Object invoke(Object view, Object insets) {
        return ExportActivity.applyInsets((View) view, (WindowInsetsCompat) insets);
    }
}
