/*
 * Hilt base for plain recycler screens: attaching builds a context wrapper once and injects once,
 * and getContext, the layout inflater and the view-model factory are all routed through Hilt. A
 * lazily built FragmentComponentManager, guarded by componentLock, backs generatedComponent.
 * injectMembersOnce casts it to PlaceholdersInjector and the fragment to Placeholders, so
 * subclasses must be Placeholders.
 */
package com.dorderio.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.lifecycle.ViewModelProvider;

import com.dorderio.core.fragment.RecyclerScreenFragment;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;

public abstract class HiltRecyclerFragment<T> extends RecyclerScreenFragment<T> implements GeneratedComponentManagerHolder {
    public ContextWrapper contextWrapper;
    public boolean contextProvided;
    public volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;
    public final Object componentLock;
    public boolean injected;

    public HiltRecyclerFragment() {
        super();
        this.componentLock = new Object();
        this.injected = false;
    }

    /**
     * Only the first call creates the wrapper. contextProvided is assigned in the same step, so it
     * can only be true once a wrapper exists.
     */
    private void initContextWrapper() {
        if (this.contextWrapper == null) {
            this.contextWrapper = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.contextProvided = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final dagger.hilt.android.internal.managers.FragmentComponentManager componentManager() {
        // Volatile field plus a re-check inside the lock: concurrent first calls end up sharing
        // one manager instead of each building their own.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = this.createComponentManager();
                }
            }
        }

        return this.componentManager;
    }

    /**
     * Overridable hook that supplies the manager built on first use by componentManager().
     */
    public dagger.hilt.android.internal.managers.FragmentComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
    }

    public void injectMembersOnce() {
        if (!this.injected) {
            // Marked as injected before the inject call, so the later of the two onAttach
            // overloads finds it set and returns.
            this.injected = true;
            ((PlaceholdersInjector) this.generatedComponent()).inject((Placeholders) this);
        }

    }

    @Override
    public Context getContext() {
        // Null before attach. After detach, the wrapper is kept only when contextProvided is true,
        // otherwise null comes back.
        if (super.getContext() == null && !this.contextProvided) {
            return null;
        }
        this.initContextWrapper();
        return this.contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's factory wraps the one the superclass provides, so view models requested here go
        // through Hilt first.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    @CallSuper
    public void onAttach(Context context) {
        super.onAttach(context);
        this.initContextWrapper();
        this.injectMembersOnce();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater result = super.onGetLayoutInflater(savedInstanceState);
        // Clones the inflater with a Hilt wrapper around its context, so inflated views are tied
        // to this fragment.
        return result.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(result, this));
    }

    @Override
    public final Object generatedComponent() {
        return this.componentManager().generatedComponent();
    }

    @Override
    @CallSuper
    @MainThread
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.contextWrapper;
        // A fragment already holding a wrapper may only be re-attached to the activity that
        // wrapper resolves to; any other activity fails the state check.
        Preconditions.checkState(contextWrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        this.initContextWrapper();
        this.injectMembersOnce();
    }
}
