package com.dorderio.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.lifecycle.ViewModelProvider;

import com.dorderio.core.fragment.OptionsDialogFragment;
import com.dorderio.core.fragment.TitledIconInfo;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

/**
 * Hilt base for an options dialog fragment: wraps the context, builds the component lazily and
 * injects the fields once.
 */
public abstract class BaseHiltFragment<T extends TitledIconInfo> extends OptionsDialogFragment<T> implements e8.d_2 {
    public ContextWrapper contextWrapper;
    public boolean contextReady;
    public volatile w7.g_2 componentManager;
    public final Object componentManagerLock = new Object();
    public boolean injected = false;

    /**
     * Creates the wrapper only once; later calls keep the first wrapper even if the base context
     * changes.
     */
    private void ensureContextWrapper() {
        if (this.contextWrapper == null) {
            this.contextWrapper = new w7.p.a_2(super.getContext(), this);
            this.contextReady = r7.a_2.a(super.getContext());
        }
    }

    @Override // e8.d_2
    public final Object z6() {
        return s9().z6();
    }

    /**
     * Double-checked locking; componentManager is volatile so other threads see the fully built
     * manager after the null check.
     */
    @Override
    public final w7.g_2 s9() {
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    public w7.g_2 createComponentManager() {
        return new w7.g_2(this);
    }

    /**
     * The injected flag makes repeat onAttach calls a no-op; the cast assumes this instance is a
     * UnitFilterPicker.
     */
    public void injectMembers() {
        if (!this.injected) {
            this.injected = true;
            ((UnitFilterPickerInjector) z6()).injectUnitFilterPicker((UnitFilterPicker) this);
        }
    }

    @Override
    public Context getContext() {
        // Before attachment there is no base context, so null is returned rather than building a
        // wrapper around null.
        if (super.getContext() == null && !this.contextReady) {
            return null;
        }
        ensureContextWrapper();
        return this.contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    /**
     * Wrapper setup must come before injectMembers, because z6 builds the component from this
     * fragment.
     */
    @Override
    @CallSuper
    public void onAttach(Context context) {
        super.onAttach(context);
        ensureContextWrapper();
        injectMembers();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater onGetLayoutInflater = super.onGetLayoutInflater(bundle);
        // The inflater is re-cloned with a Hilt wrapper so views inflated here can also reach the
        // component.
        return onGetLayoutInflater.cloneInContext(new w7.p.a_2(onGetLayoutInflater, this));
    }

    @Override
    @CallSuper
    @MainThread
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.contextWrapper;
        // A repeat attach is allowed only with the same activity; the check fails when a different
        // Context arrives.
        e8.f_2.d(contextWrapper == null || w7.g_2.d(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        ensureContextWrapper();
        injectMembers();
    }
}
