/*
 * Hilt base for ScreenFragment screens that routes attachment through a one-time context wrap and
 * a one-time injection, and serves getContext, inflation and view-model creation through Hilt.
 * generatedComponent reads from a FragmentComponentManager created lazily under componentLock.
 * injectMembersOnce casts the component to UpdateWorkspaceInjector and the fragment to
 * UpdateWorkspace, so every concrete subclass must be UpdateWorkspace.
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

import com.dorderio.core.fragment.ScreenFragment;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;

public abstract class HiltScreenFragment extends ScreenFragment implements GeneratedComponentManagerHolder {
    public ContextWrapper contextWrapper;
    public boolean contextProvided;
    public volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;
    public final Object componentLock;
    public boolean injected;

    public HiltScreenFragment() {
        super();
        this.componentLock = new Object();
        this.injected = false;
    }

    /**
     * The wrapper and contextProvided are set together on the first call, so contextProvided is
     * never true without a wrapper.
     */
    private void initContextWrapper() {
        if (this.contextWrapper == null) {
            this.contextWrapper = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.contextProvided = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final dagger.hilt.android.internal.managers.FragmentComponentManager componentManager() {
        // The unlocked check skips locking once the volatile field is set; the inner check covers
        // two threads that both saw null.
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
     * Override point that decides which manager componentManager() caches on first use.
     */
    public dagger.hilt.android.internal.managers.FragmentComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
    }

    public void injectMembersOnce() {
        if (!this.injected) {
            // The flag flips before injecting, so a later onAttach, through either overload, finds
            // it set and skips injection.
            this.injected = true;
            ((UpdateWorkspaceInjector) this.generatedComponent()).inject((UpdateWorkspace) this);
        }

    }

    @Override
    public Context getContext() {
        // Returns null while unattached unless contextProvided was set, in which case the wrapper
        // cached earlier outlives detach.
        if (super.getContext() == null && !this.contextProvided) {
            return null;
        }
        this.initContextWrapper();
        return this.contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the superclass factory in Hilt's, so this fragment's view models can be created by
        // Hilt.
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
        // The returned inflater carries a Hilt wrapper around its context, tying inflated views to
        // this fragment.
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
        // Re-attaching to a different activity than the existing wrapper resolves to fails this
        // check; the first attach passes because no wrapper exists yet.
        Preconditions.checkState(contextWrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        this.initContextWrapper();
        this.injectMembersOnce();
    }
}
