/*
 * Base class for AccountSetupActivity that wires up Hilt injection. The constructor registers a
 * listener that calls inject once the activity's context becomes available. The injected flag
 * makes sure the body of inject runs at most once per instance.
 */
package com.dorderio.app.activity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.dorderio.core.activity.ContainerActivity;

public abstract class Hilt_AccountSetupActivity extends ContainerActivity {
    /**
     * Set before the component is fetched, so any later call to inject returns at once.
     */
    public boolean injected = false;

    public Hilt_AccountSetupActivity() {
        this.registerInjectionListener();
    }

    // Injects as soon as a context becomes available
    private void registerInjectionListener() {
        // Registered in the constructor so it is in place before the context is first made
        // available.
        this.addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                Hilt_AccountSetupActivity.this.inject();
            }
        });
    }

    @Override
    public void inject() {
        if (!this.injected) {
            this.injected = true;
            AccountSetupActivitySubcomponent component = (AccountSetupActivitySubcomponent) this.generatedComponent();
            AccountSetupActivity activity = (AccountSetupActivity) this;
            component.getClass();
        }
    }
}
