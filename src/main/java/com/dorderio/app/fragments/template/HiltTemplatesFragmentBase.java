/*
 * Adds Hilt injection to a paginated recycler fragment. Either onAttach overload wraps the base
 * context once, then injects the fragment a single time through TemplatesInjector, casting itself
 * to Templates. The component manager is built lazily under a lock. getContext and
 * onGetLayoutInflater hand out the wrapped context, and getDefaultViewModelProviderFactory layers
 * Hilt's fragment factory over the inherited one.
 */
package com.dorderio.app.fragments.template;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.lifecycle.ViewModelProvider;

import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;

import dagger.hilt.android.internal.managers.ViewComponentManager;

public abstract class HiltTemplatesFragmentBase<T> extends PaginatedRecyclerScreenFragment<T> implements GeneratedComponentManagerHolder {
  /**
   * Set once by initializeContext and never reset here, so later attaches reuse the first wrapper.
   */
  public ContextWrapper contextWrapper;

  /**
   * Holds Hilt's flag; when true, getContext keeps returning the wrapper even without a base
   * context.
   */
  public boolean hasParentContext;

  public volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  /**
   * Makes injection happen only once, even when both onAttach overloads run.
   */
  public boolean injected = false;

  private void initializeContext() {
    if (contextWrapper == null) {
      Context superContext = super.getContext();
      contextWrapper = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(superContext, this);
      hasParentContext = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public Context getContext() {
    // Before attach, or after detach, this returns null unless the flag is set.
    if (super.getContext() == null && !hasParentContext) {
      return null;
    }
    initializeContext();
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(
        this, super.getDefaultViewModelProviderFactory());
  }

  @CallSuper
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    initializeContext();
    injectFragment();
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
    // Views inflated by this fragment get the Hilt-wrapped context instead of the raw one.
    return layoutInflater.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(layoutInflater, this));
  }

  @Override
  public final dagger.hilt.android.internal.managers.FragmentComponentManager componentManager() {
    // The volatile read skips the lock once a manager exists, and the second check stops two
    // threads from both creating one.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  public dagger.hilt.android.internal.managers.FragmentComponentManager createComponentManager() {
    return new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
  }

  public void injectFragment() {
    if (!injected) {
      // Set before the injector call, so an injection that throws is not retried on the next
      // attach.
      injected = true;
      ((TemplatesInjector) generatedComponent()).inject((Templates) (this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @MainThread
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper wrapper = contextWrapper;
    // Throws IllegalStateException if an earlier wrapper belongs to a different activity than the
    // one now attaching.
    Preconditions.checkState(
        wrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(wrapper) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should"
            + " not be retained.");
    initializeContext();
    injectFragment();
  }
}
