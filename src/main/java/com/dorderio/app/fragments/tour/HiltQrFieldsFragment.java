/*
 * Base for a QrFields fragment that gives it a Hilt-aware context: on attach it wraps the host
 * context in a FragmentComponentManager wrapper, caches it, then runs a one-time inject step.
 * getContext and onGetLayoutInflater both hand out wrapper-based contexts, so lookups and views
 * made through the fragment can reach the Hilt component. The cached wrapper is state shared by
 * the attach callbacks and getContext, and the Activity overload rejects reattachment to a
 * different activity.
 */
package com.dorderio.app.fragments.tour;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;

import dagger.hilt.internal.Preconditions;

public abstract class HiltQrFieldsFragment extends QrFields {
    /**
     * Created lazily by ensureContextWrapper and reused afterwards; later attaches check that it
     * belongs to the same activity.
     */
    public ContextWrapper contextWrapper3;
    public boolean hasHiltContext2;
    public boolean injected4;

    public HiltQrFieldsFragment() {
        this.injected4 = false;
    }

    private void ensureContextWrapper() {
        if (this.contextWrapper3 == null) {
            this.contextWrapper3 = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            // Read once together with the wrapper; when true, getContext keeps returning the
            // cached wrapper even after super.getContext() becomes null.
            this.hasHiltContext2 = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    public void inject() {
        if (this.injected4) {
            return;
        }
        // Set before the component lookup, so neither a second onAttach call nor a retry after a
        // failed lookup repeats it.
        this.injected4 = true;
        DigitalCardEntryPoint entryPoint = (DigitalCardEntryPoint) generatedComponent();
        DigitalCard digitalCard = (DigitalCard) this;
        // Nothing is injected; only the component type and its presence are checked
        entryPoint.getClass();
    }

    @Override
    public Context getContext() {
        if (super.getContext() == null && !this.hasHiltContext2) {
            return null;
        }
        ensureContextWrapper();
        return this.contextWrapper3;
    }

    @Override
    @CallSuper
    public void onAttach(Context context) {
        // super.onAttach must run first, because ensureContextWrapper builds the wrapper from
        // super.getContext(), which the host supplies during attach.
        super.onAttach(context);
        ensureContextWrapper();
        inject();
    }

    @Override // androidx.fragment.app.Fragment
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        return inflater.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    @CallSuper
    @MainThread
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.contextWrapper3;
        // If an earlier attach already built a wrapper, it must resolve to this same activity,
        // otherwise checkState throws IllegalStateException.
        Preconditions.checkState(contextWrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        ensureContextWrapper();
        inject();
    }
}
