/*
 * Builds CardLoginViewModel instances for Dagger by drawing one value from each of four providers
 * per request. get() resolves the saved-state handle, config repository, user repository and
 * application in that order, then hands them to the static newInstance. Other code can also call
 * newInstance directly with ready values. create() is the static entry point that wraps the
 * providers. Nothing is cached here, so every get() call yields a new view model.
 */
package com.dorderio.app.viewmodel.businesscard;

import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import com.dorderio.app.network.ConfigRepository;
import com.dorderio.app.network.UserRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class CardLoginViewModelFactory implements Factory<CardLoginViewModel> {
  /**
   * Holds providers rather than values, so resolution is deferred until get() and repeated on
   * every call.
   */
  public final Provider<SavedStateHandle> savedStateHandleProvider;

  public final Provider<ConfigRepository> configRepositoryProvider;

  public final Provider<UserRepository> userRepositoryProvider;

  public final Provider<Application> applicationProvider;

  public CardLoginViewModelFactory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider, Provider<Application> applicationProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.configRepositoryProvider = configRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public CardLoginViewModel get() {
    // The argument order must match newInstance's parameter list; the providers are resolved left
    // to right.
    return newInstance(savedStateHandleProvider.get(), configRepositoryProvider.get(), userRepositoryProvider.get(), applicationProvider.get());
  }

  public static CardLoginViewModelFactory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider, Provider<Application> applicationProvider) {
    return new CardLoginViewModelFactory(savedStateHandleProvider, configRepositoryProvider, userRepositoryProvider, applicationProvider);
  }

  public static CardLoginViewModel newInstance(SavedStateHandle savedStateHandle,
      ConfigRepository configRepository, UserRepository userRepository,
      Application application) {
    return new CardLoginViewModel(savedStateHandle, configRepository, userRepository, application);
  }
}
