/*
 * Hilt attach hooks for a QrFields screen: either onAttach overload builds the context wrapper
 * once, then runs injectMembersOnce, and getContext and onGetLayoutInflater hand out wrapped
 * contexts. Unlike the other Hilt bases here, it keeps no component manager and calls an inherited
 * generatedComponent().
 */
package com.dorderio.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;

import com.dorderio.app.fragments.tour.QrFields;

import dagger.hilt.internal.Preconditions;

public abstract class HiltQrFieldsFragment extends QrFields {
    public ContextWrapper contextWrapper2;
    public boolean contextProvided;
    public boolean injected3;

    public HiltQrFieldsFragment() {
        super();
        injected3 = false;
    }

    private void ensureContextWrapper() {
        // Runs once; contextProvided is assigned only here, together with the wrapper.
        if (contextWrapper2 == null) {
            contextWrapper2 = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            contextProvided = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    public void injectMembersOnce() {
        if (!injected3) {
            // The casts still run, so a component that is not a QrCodeInjector, or a fragment that
            // is not a QrCode, throws ClassCastException on first attach.
            injected3 = true;
            // QrCode has no members to inject; the component and fragment are only cast.
            QrCodeInjector qrCodeInjector = (QrCodeInjector) generatedComponent();
            QrCode qrCode = (QrCode) this;
        }
    }

    @Override
    public Context getContext() {
        // Returns null before attach. After detach, the cached wrapper is returned only if
        // contextProvided was set true.
        if (super.getContext() == null && !contextProvided) {
            return null;
        }
        ensureContextWrapper();
        return contextWrapper2;
    }

    @Override
    @CallSuper
    public void onAttach(Context context) {
        super.onAttach(context);
        ensureContextWrapper();
        injectMembersOnce();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater result = super.onGetLayoutInflater(savedInstanceState);
        return result.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(result, this));
    }

    @Override
    @CallSuper
    @MainThread
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = contextWrapper2;
        // Rejects a second attach whose activity differs from the one the existing wrapper
        // resolves to.
        Preconditions.checkState(contextWrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        ensureContextWrapper();
        injectMembersOnce();
    }
}
