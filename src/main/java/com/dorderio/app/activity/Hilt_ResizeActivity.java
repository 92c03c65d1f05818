/*
 * Base class for ResizeActivity that injects it through ResizeActivitySubcomponent. The
 * constructor registers a context-available listener that calls inject, and the injected flag
 * keeps the injection to at most one run per instance.
 */
package com.dorderio.app.activity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ContainerActivity;

public abstract class Hilt_ResizeActivity extends ContainerActivity {
    public boolean injected = false;

    public Hilt_ResizeActivity() {
        this.registerInjectionListener();
    }

    // Injects as soon as a context becomes available
    private void registerInjectionListener() {
        this.addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                Hilt_ResizeActivity.this.inject();
            }
        });
    }

    @Override
    public void inject() {
        if (!this.injected) {
            // The flag is set before injecting, so a reentrant call skips the work instead of
            // injecting twice.
            this.injected = true;
            ((ResizeActivitySubcomponent) this.generatedComponent()).inject((ResizeActivity) this);
        }
    }
}
