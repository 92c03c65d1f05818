/*
 * Builds QrViewModel instances for Dagger from three providers: the saved-state handle, the
 * state-to-create-QR mapper and the application. Every get() call resolves all three afresh and
 * passes them to the static newInstance, which performs the construction. newInstance can also be
 * used directly when the values are already at hand. create() only wraps the providers in a new
 * factory and resolves none of them.
 */
package com.dorderio.app.viewmodel.qrcode;

import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class QrViewModelFactory implements Factory<QrViewModel> {
  public final Provider<SavedStateHandle> savedStateHandleProvider;

  public final Provider<QrStateToCreateQrMapper> mapperProvider;

  public final Provider<Application> applicationProvider;

  public QrViewModelFactory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<QrStateToCreateQrMapper> mapperProvider, Provider<Application> applicationProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.mapperProvider = mapperProvider;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public QrViewModel get() {
    // The providers are resolved left to right, in the same order as newInstance's parameters;
    // swapping any of them would not compile, because the types differ.
    return newInstance(savedStateHandleProvider.get(), mapperProvider.get(), applicationProvider.get());
  }

  public static QrViewModelFactory create(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<QrStateToCreateQrMapper> mapperProvider, Provider<Application> applicationProvider) {
    return new QrViewModelFactory(savedStateHandleProvider, mapperProvider, applicationProvider);
  }

  public static QrViewModel newInstance(SavedStateHandle savedStateHandle,
      QrStateToCreateQrMapper mapper, Application application) {
    return new QrViewModel(savedStateHandle, mapper, application);
  }
}
