/*
 * Base activity that wires Hilt dependency injection into ToolbarActivity. A context-available
 * listener registered in each constructor calls inject. Inject fetches the generated component
 * from the lazily built component manager and injects the activity once. onCreate then links the
 * saved-state holder, and onDestroy clears it. Because inject casts this to ToolbarActivity, any
 * other subclass would throw ClassCastException there.
 */
package com.dorderio.core.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

public abstract class Hilt_ToolbarActivity extends AppCompatActivity implements GeneratedComponentManagerHolder {
    public SavedStateHandleHolder savedStateHandleHolder;
    /**
     * The field is volatile so that a thread seeing a non-null value in the unlocked check also
     * sees a fully constructed manager.
     */
    public volatile ActivityComponentManager componentManager;
    public final Object componentLock = new Object();
    /**
     * Set before injecting, so any later inject call returns at once.
     */
    public boolean injected = false;

    public Hilt_ToolbarActivity() {
        registerContextListener();
    }

    public Hilt_ToolbarActivity(int i3) {
        super(i3);
        registerContextListener();
    }

    /**
     * Registering in the constructor makes injection run as soon as the context becomes available.
     * As a result, injected fields are already set when a subclass's super.onCreate returns.
     */
    private void registerContextListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override // androidx.activity.contextaware.OnContextAvailableListener
            public void onContextAvailable(Context context) {
                Hilt_ToolbarActivity.this.inject();
            }
        });
    }

    @Override
    public final ActivityComponentManager componentManager() {
        // Double-checked locking: the second null test inside the lock stops two threads that both
        // passed the first test from each creating a manager.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    /**
     * Overridable factory for the manager. componentManager calls it at most once per activity.
     */
    public ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    public void inject() {
        if (this.injected) {
            return;
        }
        this.injected = true;
        ToolbarActivityInjector injector = (ToolbarActivityInjector) generatedComponent();
        ToolbarActivity activity = (ToolbarActivity) this;
        injector.inject(activity);
    }

    /**
     * Wraps the default factory with Hilt's activity factory so ViewModels created from this
     * activity can receive injected dependencies.
     */
    @Override // androidx.activity.ComponentActivity, androidx.lifecycle.HasDefaultViewModelProviderFactory
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    @CallSuper
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Runs after super.onCreate, by which point the context listener has normally already
        // injected the activity.
        injectIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Still null when the application is not a GeneratedComponentManager, in which case
        // clearing is skipped.
        SavedStateHandleHolder holder = this.savedStateHandleHolder;
        if (holder != null) {
            holder.clear();
        }
    }

    public final void injectIfNeeded() {
        // The assignment happens only when the application is a GeneratedComponentManager; otherwise
        // savedStateHandleHolder stays null.
        if (getApplication() instanceof GeneratedComponentManager && (savedStateHandleHolder = componentManager().getSavedStateHandleHolder()).isInvalid()) {
            savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
        }
    }

    @Override
    public final Object generatedComponent() {
        // On first use, this builds the component through componentManager's locked creation path.
        return componentManager().generatedComponent();
    }
}
