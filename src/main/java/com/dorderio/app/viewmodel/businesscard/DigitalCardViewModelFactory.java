/*
 * Creates DigitalCardViewModel objects for Dagger from an application provider and a digital card
 * repository provider. get() resolves both providers on each call and passes them to newInstance,
 * which does the actual construction and can also be called with ready values. create() wraps the
 * providers in a new factory, and no view model is cached between calls.
 */
package com.dorderio.app.viewmodel.businesscard;

import android.app.Application;

import com.dorderio.app.network.DigitalCardRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class DigitalCardViewModelFactory implements Factory<DigitalCardViewModel> {
  public final Provider<Application> applicationProvider;

  public final Provider<DigitalCardRepository> digitalCardRepositoryProvider;

  public DigitalCardViewModelFactory(Provider<Application> applicationProvider,
      Provider<DigitalCardRepository> digitalCardRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.digitalCardRepositoryProvider = digitalCardRepositoryProvider;
  }

  @Override
  public DigitalCardViewModel get() {
    // The application is resolved before the repository, matching the parameter order of
    // newInstance and the view model constructor.
    return newInstance(applicationProvider.get(), digitalCardRepositoryProvider.get());
  }

  public static DigitalCardViewModelFactory create(Provider<Application> applicationProvider,
      Provider<DigitalCardRepository> digitalCardRepositoryProvider) {
    return new DigitalCardViewModelFactory(applicationProvider, digitalCardRepositoryProvider);
  }

  public static DigitalCardViewModel newInstance(Application application,
      DigitalCardRepository digitalCardRepository) {
    return new DigitalCardViewModel(application, digitalCardRepository);
  }
}
