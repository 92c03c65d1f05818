package com.dorderio.app.viewmodel.credits;

import android.app.Application;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hb.c_2;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class CreditPacksViewModelFactory implements Factory<CreditPacksViewModel> {
  public final c_2<Application> applicationProvider;

  public CreditPacksViewModelFactory(c_2<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public CreditPacksViewModel get() {
    return newInstance(applicationProvider.get());
  }

  public static CreditPacksViewModelFactory create(c_2<Application> applicationProvider) {
    return new CreditPacksViewModelFactory(applicationProvider);
  }

  /**
   * Direct construction from an already resolved application.
   */
  public static CreditPacksViewModel newInstance(Application application) {
    return new CreditPacksViewModel(application);
  }
}
