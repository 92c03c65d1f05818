package com.dorderio.app.fragments.editor;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

/**
 * Base for a recycler fragment that wraps its context and is injected once through a lazily built
 * component.
 */
public abstract class HiltLockableRecyclerFragment<T> extends LockableRecyclerScreenFragment<T> implements GeneratedComponentManagerHolder {

    // ContextWrapper for this Fragment.
    public ContextWrapper contextWrapper;

    // Whether the wrapper is returned even while the Fragment has no context of its own.
    public boolean wrapperNeeded;

    // Component manager that creates the generated component.
    public volatile FragmentComponentManager componentManager;

    // Lock used to guard the componentManager
    public final Object componentLock = new Object();

    // Whether the injection has already run.
    public boolean injected = false;

    /**
     * Builds the component manager if needed, then asks it for the component.
     */
    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    /**
     * Gets the component manager, creating it on first use.
     */
    @Override
    public final FragmentComponentManager componentManager() {
        // Double-checked locking; the volatile field lets later reads skip the lock once it is
        // set.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    /**
     * Subclasses may override this to supply another manager; it is called at most once per
     * instance.
     */
    public FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    // Injects this Fragment once through the generated component.
    public void inject() {
        // The flag is set before injecting, so a second attach call never injects twice.
        if (!injected) {
            injected = true;
            ((PageOrderInjector) generatedComponent()).inject((PageOrder) this);
        }
    }

    /**
     * The wrapper is created once; later calls keep the first wrapper and the first wrapperNeeded
     * value.
     */
    private void createContextWrapper() {
        if (contextWrapper == null) {
            final Context context = super.getContext();
            contextWrapper = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(context, this);
            wrapperNeeded = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    // Returns null while the Fragment has no context, unless the wrapper is needed anyway.
    @Override
    public Context getContext() {
        // Before attach with no wrapper needed this returns null rather than building a wrapper
        // around a null context.
        if (super.getContext() == null && !wrapperNeeded) {
            return null;
        }
        createContextWrapper();
        return contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the default factory so ViewModels can come from the generated component.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(
                this, super.getDefaultViewModelProviderFactory());
    }

    @CallSuper
    @Override
    public void onAttach(Context context) {
        // The superclass must attach first so super.getContext() is set when the wrapper is built.
        super.onAttach(context);
        createContextWrapper();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // Clones the inflater with a wrapped context.
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);

        // Views inflated here see the wrapped context, not the raw one.
        return inflater.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @CallSuper
    @MainThread
    @Override
    public void onAttach(Activity activity) {
        // Runs the same wrapper and injection steps as the Context overload; both guards make
        // repeats harmless.
        super.onAttach(activity);
        // A retained Fragment must not be attached to a different Activity.
        ContextWrapper wrapper = contextWrapper;
        // Fails if an earlier wrapper belongs to another Activity, which happens when the Fragment
        // is reused across Activities.
        Preconditions.checkState(
                wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments "
                        + "should not be retained.");
        createContextWrapper();
        inject();
    }
}
