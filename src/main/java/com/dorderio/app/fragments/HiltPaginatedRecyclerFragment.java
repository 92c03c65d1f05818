package com.dorderio.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import e8.d_2;
import e8.f_2;

/**
 * Hilt base for paginated screens; injectMembersOnce casts this to Team, so only that subclass can
 * attach.
 */
public abstract class HiltPaginatedRecyclerFragment<T> extends PaginatedRecyclerScreenFragment<T> implements d_2 {
    public final Object componentLock;
    public volatile w7.g_2 componentManager;
    public ContextWrapper contextWrapper;
    public boolean contextProvided;
    public boolean injected;

    public HiltPaginatedRecyclerFragment() {
        super();
        this.componentLock = new Object();
        this.injected = false;
    }

    private void initContextWrapper() {
        // Built once and reused afterwards, so repeated calls keep the same wrapper.
        if (this.contextWrapper == null) {
            this.contextWrapper = new w7.p.a_2(super.getContext(), this);
            this.contextProvided = r7.a_2.a(super.getContext());
        }
    }

    @Override
    public Context getContext() {
        // Returns null before the fragment is attached, unless the earlier check found a context
        // anyway.
        if (super.getContext() == null && !this.contextProvided) {
            return null;
        }
        this.initContextWrapper();
        return this.contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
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
        // Wraps the inflater so inflated views resolve through this fragment's context.
        return result.cloneInContext(new w7.p.a_2(result, this));
    }

    @Override
    public final w7.g_2 s9() {
        // Double-checked locking on the volatile field creates a single manager even when threads
        // race.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = this.createComponentManager();
                }
            }
        }

        return this.componentManager;
    }

    public w7.g_2 createComponentManager() {
        return new w7.g_2(this);
    }

    public void injectMembersOnce() {
        // The flag is set before inject so calls from both onAttach overloads inject only once.
        if (!this.injected) {
            this.injected = true;
            ((TeamInjector) this.z6()).inject((Team) this);
        }

    }

    @Override
    public final Object z6() {
        return this.s9().z6();
    }

    @Override
    @CallSuper
    @MainThread
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.contextWrapper;
        // Fails if the fragment is attached again to a different activity, since injected state
        // would point at the old one.
        f_2.d(contextWrapper == null || w7.g_2.d(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        this.initContextWrapper();
        this.injectMembersOnce();
    }
}
