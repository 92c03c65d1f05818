/*
 * Connects a CardTypeFragment to Hilt. On attach, the fragment wraps its host context in a
 * fragment-scoped ContextWrapper and then injects its dependencies once through the
 * CardTypeFragmentComponent entry point. The component manager is created lazily under a lock and
 * backs generatedComponent(), which injectFragment casts to that entry point. getContext, the
 * layout inflater and the default ViewModel factory are each routed through Hilt's wrapper or
 * factory helpers. Injection has to follow both super.onAttach and the wrapper setup, because both
 * of them need the attached base context.
 */
package com.dorderio.app.fragments.businesscard.tour;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.lifecycle.ViewModelProvider;

import com.dorderio.core.fragment.ScreenFragment;

import dagger.hilt.android.flags.FragmentGetContextFix;

import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

public abstract class HiltCardTypeBaseFragment extends ScreenFragment implements GeneratedComponentManagerHolder {
    /**
     * Wraps the base context for this fragment. It is built once, in initializeContextWrapper, and
     * getContext returns it from then on.
     */
    public ContextWrapper contextWrapper;

    // Lets getContext() hand out the wrapper even before a base context exists
    public boolean contextFixDisabled;
    /**
     * Volatile, so the unlocked null check in componentManager() sees a fully built manager; it is
     * created only while componentLock is held.
     */
    public volatile FragmentComponentManager componentManager;
    public final Object componentLock = new Object();
    /**
     * Keeps injection to a single run, even when both onAttach overloads run during the same
     * attach.
     */
    public boolean injected = false;

    /**
     * Builds the wrapper only when none exists yet, so later attaches reuse the first one. The
     * context-fix flag is read from the same base context at that moment.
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
            // Set before the inject call, so a nested call to injectFragment made during injection
            // returns at once.
            this.injected = true;
            ((CardTypeFragmentComponent) generatedComponent()).injectCardTypeFragment((CardTypeFragment) this);
        }
    }

    @Override
    public Context getContext() {
        // Example: after detach, super.getContext() is null. With the flag false this returns
        // null; with it true, it returns the wrapper kept from the earlier attach.
        if (super.getContext() == null && !this.contextFixDisabled) {
            return null;
        }
        initializeContextWrapper();
        return this.contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Passes the superclass factory to Hilt's fragment factory helper, which uses it as the
        // delegate for ViewModel creation.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    @CallSuper
    public void onAttach(Context context) {
        // super.onAttach runs first so that super.getContext() is non-null when
        // initializeContextWrapper builds the wrapper from it.
        super.onAttach(context);
        initializeContextWrapper();
        injectFragment();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Clones the inflater onto a Hilt wrapper of itself, so views inflated for this fragment
        // get the fragment-scoped context.
        return inflater.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final FragmentComponentManager componentManager() {
        // Double-checked locking: the outer check skips the lock once the manager exists, and the
        // inner check stops two threads from each creating one.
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
        // Goes through componentManager(), so the first call here also creates the manager.
        return componentManager().generatedComponent();
    }

    @Override
    @CallSuper
    @MainThread
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrapper = this.contextWrapper;
        // Fails if a wrapper from an earlier attach resolves to a different activity than the one
        // now attaching. On a first attach the wrapper is null, so the check passes.
        Preconditions.checkState(wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeContextWrapper();
        injectFragment();
    }
}
