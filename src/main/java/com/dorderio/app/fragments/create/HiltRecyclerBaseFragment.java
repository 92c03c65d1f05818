/*
 * Connects the FormatOrder recycler screen to Hilt for any item type. On attach it wraps the host
 * context in a fragment-scoped ContextWrapper, then injects FormatOrder once through
 * FormatOrder_GeneratedInjector. generatedComponent() is served by a FragmentComponentManager that
 * is built lazily with double-checked locking. getContext, the layout inflater and the default
 * ViewModel factory are routed through Hilt's helpers. super.onAttach and wrapper setup have to
 * run before injection, because both depend on the attached base context.
 */
package com.dorderio.app.fragments.create;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.lifecycle.ViewModelProvider;

import com.dorderio.core.fragment.RecyclerScreenFragment;

import dagger.hilt.android.flags.FragmentGetContextFix;

import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

public abstract class HiltRecyclerBaseFragment<T> extends RecyclerScreenFragment<T> implements GeneratedComponentManagerHolder {
    /**
     * Fragment-scoped wrapper of the host context, built on first need and reused for later
     * getContext calls.
     */
    public ContextWrapper contextWrapper;

    // Lets getContext() hand out the wrapper even before a base context exists
    public boolean contextFixDisabled;
    /**
     * Volatile so the unlocked read in componentManager() sees a manager only once it is fully
     * assigned under the lock.
     */
    public volatile FragmentComponentManager componentManager;
    public final Object componentLock = new Object();
    /**
     * Guards injectFragment, so dependencies are injected once even if both onAttach overloads
     * call it.
     */
    public boolean injected = false;

    /**
     * Only the first call builds the wrapper and reads the fix flag, and both come from the same
     * base context.
     */
    private void initializeContextWrapper() {
        if (this.contextWrapper == null) {
            Context context = super.getContext();
            this.contextWrapper = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(context, this);
            this.contextFixDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    public FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    public void injectFragment() {
        if (!this.injected) {
            // Flag set before injecting, so a nested injectFragment call during injection returns
            // without injecting.
            this.injected = true;
            ((FormatOrder_GeneratedInjector) generatedComponent()).inject((FormatOrder) this);
        }
    }

    @Override
    public Context getContext() {
        // With no base context and a false flag, this returns null; otherwise it returns the
        // wrapper, building it if needed.
        if (super.getContext() == null && !this.contextFixDisabled) {
            return null;
        }
        initializeContextWrapper();
        return this.contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // The superclass factory is wrapped by Hilt's fragment factory helper as its delegate.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    @CallSuper
    public void onAttach(Context context) {
        // super.onAttach provides the base context that initializeContextWrapper wraps, so it has
        // to come first.
        super.onAttach(context);
        initializeContextWrapper();
        injectFragment();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Clones the inflater onto a Hilt wrapper, so recycler item views inflate with the
        // fragment-scoped context.
        return inflater.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final FragmentComponentManager componentManager() {
        // Double-checked locking: the lock is taken only while the manager is still null, and it
        // is re-checked inside.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    @Override
    public final Object generatedComponent() {
        // The first call here creates the manager lazily through componentManager().
        return componentManager().generatedComponent();
    }

    @Override
    @CallSuper
    @MainThread
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrapper = this.contextWrapper;
        // Fails when an earlier wrapper resolves to a different activity than the one attaching
        // now; a null wrapper passes.
        Preconditions.checkState(wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeContextWrapper();
        injectFragment();
    }
}
