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

import e8.d_2;
import e8.f_2;

import w7.p;

/**
 * Hilt base for the Templates fragment. It wraps the context, builds the component manager lazily,
 * and injects exactly once.
 */
public abstract class HiltTemplatesFragmentBase<T> extends PaginatedRecyclerScreenFragment<T> implements d_2 {
  public ContextWrapper contextWrapper;

  /**
   * Records whether the original context had a parent, which lets getContext keep returning the
   * wrapper after the fragment is detached.
   */
  public boolean hasParentContext;

  public volatile w7.g_2 componentManager;

  public final Object componentManagerLock = new Object();

  /**
   * Guards injectFragment, because both onAttach overloads call it and injection must happen only
   * once.
   */
  public boolean injected = false;

  private void initializeContext() {
    if (contextWrapper == null) {
      Context superContext = super.getContext();
      // The wrapper is created only once, and later calls reuse it even if the parent context
      // changes.
      contextWrapper = new p.a_2(superContext, this);
      hasParentContext = r7.a_2.a(super.getContext());
    }
  }

  @Override
  public Context getContext() {
    // Returns null only when there is neither a live host context nor a recorded parent, which
    // matches a detached fragment.
    if (super.getContext() == null && !hasParentContext) {
      return null;
    }
    initializeContext();
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Routes ViewModel creation through Hilt's factory and falls back to the superclass factory.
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
    // The cloned inflater carries the Hilt context wrapper, so views it inflates can resolve
    // injected dependencies.
    return layoutInflater.cloneInContext(new p.a_2(layoutInflater, this));
  }

  /**
   * Double-checked locking, paired with the volatile field, ensures that only one component
   * manager is ever created.
   */
  @Override
  public final w7.g_2 s9() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  public w7.g_2 createComponentManager() {
    return new w7.g_2(this);
  }

  public void injectFragment() {
    if (!injected) {
      // The flag is set before inject runs, so a re-entrant attach cannot trigger a second
      // injection.
      injected = true;
      ((TemplatesInjector) z6()).inject((Templates) (this));
    }
  }

  @Override
  public final Object z6() {
    return s9().z6();
  }

  @CallSuper
  @MainThread
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper wrapper = contextWrapper;
    // Fails if the fragment is re-attached to a different activity, since the cached wrapper would
    // point at the old one.
    f_2.d(
        wrapper == null || w7.g_2.d(wrapper) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should"
            + " not be retained.");
    initializeContext();
    injectFragment();
  }
}
