/*
 * A Dagger factory for CreditPacksViewModel, whose only dependency is the Application. get()
 * resolves the application provider on every call and forwards it to newInstance, so each request
 * yields a fresh view model. create() wraps a provider in a new factory, and newInstance can also
 * be called directly with an Application already at hand.
 */
package com.dorderio.app.viewmodel.credits;

import android.app.Application;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class CreditPacksViewModelFactory implements Factory<CreditPacksViewModel> {
  public final Provider<Application> applicationProvider;

  public CreditPacksViewModelFactory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public CreditPacksViewModel get() {
    return newInstance(applicationProvider.get());
  }

  public static CreditPacksViewModelFactory create(Provider<Application> applicationProvider) {
    return new CreditPacksViewModelFactory(applicationProvider);
  }

  public static CreditPacksViewModel newInstance(Application application) {
    return new CreditPacksViewModel(application);
  }
}
