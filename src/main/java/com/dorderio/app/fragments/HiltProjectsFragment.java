/*
 * Adds Hilt injection to the Projects fragment. Either onAttach overload builds a component-aware
 * context wrapper once, then injects the fragment as UserProjects through the generated component,
 * at most once per instance. The component manager is created lazily under a lock and backs
 * generatedComponent. getContext, onGetLayoutInflater and the view model factory all go through
 * Hilt-wrapped objects. The activity overload rejects reattaching to a different activity.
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

import com.dorderio.app.activity.main.Projects;
import com.dorderio.core.base.ScreenDescriptor;

import app.rules.NotNull;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

public abstract class HiltProjectsFragment extends Projects implements GeneratedComponentManagerHolder {
    /**
     * Null until initializeComponentContext first runs; after that it is never replaced, so later
     * attaches reuse the same wrapper.
     */
    public ContextWrapper componentContext;
    /**
     * Volatile so the double-checked lazy init in componentManager publishes a fully built
     * holder to other threads.
     */
    public volatile FragmentComponentManager componentManager;
    /**
     * Guards the one-time creation in componentManager; final so every thread locks on the same
     * object.
     */
    public final Object componentManagerLock = new Object();
    /**
     * Read from the base context on first initialization; when true, getContext keeps returning
     * the wrapper after the fragment detaches.
     */
    public boolean disableGetContextFix;
    /**
     * Set before injection runs, so a second onAttach call skips injecting again.
     */
    public boolean injected = false;

    private void initializeComponentContext() {
        if (this.componentContext == null) {
            this.componentContext = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    @NotNull
    public ScreenDescriptor getPagingState() {
        return getScreen();
    }

    @Override
    public final FragmentComponentManager componentManager() {
        // Fast path without locking; the second check inside the lock stops two threads from both
        // creating a manager.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    public FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    @Override
    public Context getContext() {
        // Once detached, no context is returned unless the get-context fix is disabled
        if (super.getContext() == null && !this.disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return this.componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the base factory so view models requested by this fragment are created through
        // Hilt's factory.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    public void injectIfNeeded() {
        if (this.injected) {
            return;
        }
        this.injected = true;
        ((UserProjectsInjector) generatedComponent()).inject((UserProjects) this);
    }

    @Override
    @CallSuper
    public void onAttach(Context context) {
        // Super runs first so super.getContext() is set before the wrapper is built from it.
        super.onAttach(context);
        initializeComponentContext();
        injectIfNeeded();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater onGetLayoutInflater = super.onGetLayoutInflater(bundle);
        // Clones the inflater with a wrapped context so views inflated by this fragment can reach
        // its component.
        return onGetLayoutInflater.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(onGetLayoutInflater, this));
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    @CallSuper
    @MainThread
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.componentContext;
        // Passes on first attach; on later attaches the wrapper's activity must equal the new one,
        // or an IllegalStateException is thrown.
        Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        injectIfNeeded();
    }
}
