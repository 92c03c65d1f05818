package app.dispatch;

import com.dorderio.app.domain.GetUpdatedLicensesUseCase;
import com.dorderio.app.model.Cache;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import hb.c_2;

/**
 * Fragment-scoped binding, so its lifetime follows the fragment component rather than the whole
 * app.
 */
@e_2
@v_2
@w_2("dagger.hilt.android.scopes.FragmentScoped")
public final class DomainServiceProvider implements h_2<GetUpdatedLicensesUseCase> {
  public final FragmentModule module;

  public final c_2<Cache> cacheProvider;

  public DomainServiceProvider(FragmentModule module, c_2<Cache> cacheProvider) {
    this.module = module;
    this.cacheProvider = cacheProvider;
  }

  public static DomainServiceProvider create(FragmentModule module, c_2<Cache> cacheProvider) {
    return new DomainServiceProvider(module, cacheProvider);
  }

  /**
   * Builds the license use case from the shared Cache, which CacheProvider gives as
   * Cache.INSTANCE.
   */
  public static GetUpdatedLicensesUseCase provideDomainService(FragmentModule instance,
      Cache cache) {
    return instance.provideDomainService(cache);
  }

  @Override
  public GetUpdatedLicensesUseCase get() {
    // The Cache is fetched from cacheProvider on each call.
    return provideDomainService(module, cacheProvider.get());
  }
}
