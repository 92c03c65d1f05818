/*
 * Dagger factory that builds a MediaPickerViewModel from a SavedStateHandle and a
 * CoroutineDispatchers instance. get asks both providers for a value and constructs a new view
 * model on each call, and newInstance performs the same construction without providers.
 */
package com.dorderio.app.fragments.create;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
@ScopeMetadata
public final class MediaPickerViewModel_Factory implements Factory<MediaPickerViewModel> {
    public final Provider<CoroutineDispatchers> dispatchersProvider;
    public final Provider<SavedStateHandle> savedStateHandleProvider;

    /**
     * The saved state provider comes first and the dispatchers provider second, which is also the
     * argument order newInstance passes to the constructor.
     */
    public MediaPickerViewModel_Factory(Provider<SavedStateHandle> provider, Provider<CoroutineDispatchers> provider2) {
        this.savedStateHandleProvider = provider;
        this.dispatchersProvider = provider2;
    }

    public static MediaPickerViewModel_Factory create(Provider<SavedStateHandle> provider, Provider<CoroutineDispatchers> provider2) {
        return new MediaPickerViewModel_Factory(provider, provider2);
    }

    public static MediaPickerViewModel newInstance(SavedStateHandle savedStateHandle, CoroutineDispatchers coroutineDispatchers) {
        return new MediaPickerViewModel(savedStateHandle, coroutineDispatchers);
    }

    @Override
    public MediaPickerViewModel get() {
        return newInstance(this.savedStateHandleProvider.get(), this.dispatchersProvider.get());
    }
}
