/*
 * Serves as the base for an options dialog fragment that takes part in Hilt injection. It wraps
 * the host context, lazily builds a single FragmentComponentManager and injects members when
 * attached. Both onAttach overloads call ensureContextWrapper before injectMembers, so the wrapper
 * exists before the component is used. injectMembers casts the generated component to
 * UnitFilterPickerInjector and casts this instance to UnitFilterPicker, so the instance must be a
 * UnitFilterPicker. getContext and onGetLayoutInflater hand out Hilt-wrapped contexts, so lookups
 * made through them reach the fragment component.
 */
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

public abstract class BaseHiltFragment<T extends TitledIconInfo> extends OptionsDialogFragment<T> implements dagger.hilt.internal.GeneratedComponentManagerHolder {
    public ContextWrapper contextWrapper;
    /**
     * Set from Hilt's FragmentGetContextFix flag. When it is false, getContext returns null
     * whenever the base fragment has no context.
     */
    public boolean contextReady;
    /**
     * Volatile so that the unlocked first null check in componentManager sees a fully built
     * instance.
     */
    public volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    /**
     * Guards injection so it runs at most once, even though both onAttach overloads call
     * injectMembers.
     */
    public boolean injected = false;

    private void ensureContextWrapper() {
        // The wrapper and the flag are built only on the first call. Later calls keep both, even
        // if the base context changes.
        if (this.contextWrapper == null) {
            this.contextWrapper = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.contextReady = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override // dagger.hilt.internal.GeneratedComponentManagerHolder
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public final dagger.hilt.android.internal.managers.FragmentComponentManager componentManager() {
        // Double-checked locking: the outer check skips the lock once the manager exists, and the
        // inner check stops two threads from each creating one.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    public dagger.hilt.android.internal.managers.FragmentComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
    }

    public void injectMembers() {
        if (!this.injected) {
            this.injected = true;
            ((UnitFilterPickerInjector) generatedComponent()).injectUnitFilterPicker((UnitFilterPicker) this);
        }
    }

    @Override
    public Context getContext() {
        // With no base context and the fix flag off, this returns null instead of building a
        // wrapper around a missing context.
        if (super.getContext() == null && !this.contextReady) {
            return null;
        }
        ensureContextWrapper();
        return this.contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the default factory so that view models which Hilt provides can be created for
        // this fragment.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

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
        // Clones the inflater into a Hilt-wrapped context, so views inflated through it resolve
        // against the fragment component.
        return onGetLayoutInflater.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(onGetLayoutInflater, this));
    }

    @Override
    @CallSuper
    @MainThread
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.contextWrapper;
        // Fails if an earlier attach built a wrapper whose activity differs from the one now being
        // attached.
        dagger.hilt.internal.Preconditions.checkState(contextWrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        ensureContextWrapper();
        injectMembers();
    }
}
