/*
 * Fragment-scoped Dagger factory for GetUpdatedLicensesUseCase: get takes a Cache from
 * cacheProvider and hands it, with the stored FragmentModule, to the static provideDomainService,
 * which defers to the module.
 */
package app.dispatch;

import com.dorderio.app.domain.GetUpdatedLicensesUseCase;
import com.dorderio.app.model.Cache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("dagger.hilt.android.scopes.FragmentScoped")
public final class DomainServiceProvider implements Factory<GetUpdatedLicensesUseCase> {
  public final FragmentModule module;

  /**
   * Source of the Cache fed into each new use case.
   */
  public final Provider<Cache> cacheProvider;

  public DomainServiceProvider(FragmentModule module, Provider<Cache> cacheProvider) {
    this.module = module;
    this.cacheProvider = cacheProvider;
  }

  public static DomainServiceProvider create(FragmentModule module, Provider<Cache> cacheProvider) {
    return new DomainServiceProvider(module, cacheProvider);
  }

  public static GetUpdatedLicensesUseCase provideDomainService(FragmentModule instance,
      Cache cache) {
    // Whatever the module returns, null included, is passed back unchecked.
    return instance.provideDomainService(cache);
  }

  @Override
  public GetUpdatedLicensesUseCase get() {
    return provideDomainService(module, cacheProvider.get());
  }
}
