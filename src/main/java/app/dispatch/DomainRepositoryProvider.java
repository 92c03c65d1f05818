package app.dispatch;

import com.dorderio.app.domain.UpdateDataAgeUseCase;
import com.dorderio.core.base.AppHooks;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import hb.c_2;

/**
 * Fragment-scoped binding for UpdateDataAgeUseCase, built from AppHooks.
 */
@e_2
@v_2
@w_2("dagger.hilt.android.scopes.FragmentScoped")
public final class DomainRepositoryProvider implements h_2<UpdateDataAgeUseCase> {
  public final FragmentModule module;

  public final c_2<AppHooks> baseProvider;

  public DomainRepositoryProvider(FragmentModule module, c_2<AppHooks> baseProvider) {
    this.module = module;
    this.baseProvider = baseProvider;
  }

  public static DomainRepositoryProvider create(FragmentModule module,
      c_2<AppHooks> baseProvider) {
    return new DomainRepositoryProvider(module, baseProvider);
  }

  /**
   * The AppHooks argument comes through baseProvider, which BaseServiceProvider supplies as the
   * shared instance.
   */
  public static UpdateDataAgeUseCase provideDomainRepository(FragmentModule instance,
      AppHooks base) {
    return instance.provideDomainRepository(base);
  }

  @Override
  public UpdateDataAgeUseCase get() {
    // AppHooks is resolved on each get call before the module builds the use case.
    return provideDomainRepository(module, baseProvider.get());
  }
}
