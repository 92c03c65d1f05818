/*
 * Dagger factory that builds GetUpdatedLicensesUseCase from a map of String keys to lists of
 * BrandKitAsset. get() pulls the map from the held provider and passes it to newInstance, which
 * calls the constructor; create() is a static shorthand for the constructor.
 */
package com.dorderio.app.domain;

import com.dorderio.app.model.BrandKitAsset;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import java.util.List;
import java.util.Map;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("dagger.hilt.android.scopes.FragmentScoped")
public final class GetUpdatedLicensesUseCase_Factory implements Factory<GetUpdatedLicensesUseCase> {
  /**
   * Queried anew on every get(); the map is never kept in this class.
   */
  public final Provider<Map<String, ? extends List<BrandKitAsset>>> providerProvider;

  public GetUpdatedLicensesUseCase_Factory(Provider<Map<String, ? extends List<BrandKitAsset>>> provider) {
    this.providerProvider = provider;
  }

  /**
   * The scope metadata names the fragment scope, but nothing here caches: each call constructs a
   * new use case around whatever map the provider returns.
   */
  @Override
  public GetUpdatedLicensesUseCase get() {
    return newInstance(providerProvider.get());
  }

  public static GetUpdatedLicensesUseCase_Factory create(
      Provider<Map<String, ? extends List<BrandKitAsset>>> provider) {
    return new GetUpdatedLicensesUseCase_Factory(provider);
  }

  public static GetUpdatedLicensesUseCase newInstance(
      Map<String, ? extends List<BrandKitAsset>> provider) {
    return new GetUpdatedLicensesUseCase(provider);
  }
}
