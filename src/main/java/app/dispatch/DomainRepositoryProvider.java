/*
 * Fragment-scoped Dagger factory that builds an UpdateDataAgeUseCase: get fetches AppHooks from
 * baseProvider and passes it with the stored FragmentModule to the static provideDomainRepository,
 * which calls the module method of the same name.
 */
package app.dispatch;

import com.dorderio.app.domain.UpdateDataAgeUseCase;
import com.dorderio.core.base.AppHooks;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("dagger.hilt.android.scopes.FragmentScoped")
public final class DomainRepositoryProvider implements Factory<UpdateDataAgeUseCase> {
  public final FragmentModule module;

  public final Provider<AppHooks> baseProvider;

  public DomainRepositoryProvider(FragmentModule module, Provider<AppHooks> baseProvider) {
    this.module = module;
    this.baseProvider = baseProvider;
  }

  public static DomainRepositoryProvider create(FragmentModule module,
      Provider<AppHooks> baseProvider) {
    return new DomainRepositoryProvider(module, baseProvider);
  }

  public static UpdateDataAgeUseCase provideDomainRepository(FragmentModule instance,
      AppHooks base) {
    return instance.provideDomainRepository(base);
  }

  @Override
  public UpdateDataAgeUseCase get() {
    // AppHooks is looked up again on every get call, and the use case is returned without a null
    // check.
    return provideDomainRepository(module, baseProvider.get());
  }
}
