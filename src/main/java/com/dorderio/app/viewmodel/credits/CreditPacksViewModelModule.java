/*
 * Registers CreditPacksViewModel with Hilt in two parts. The binding module, installed in the
 * view-model component, places the instance in the view-model map keyed by its class. The enabled
 * module, installed in the activity-retained component, adds a true entry under that same class
 * key to the key set.
 */
package com.dorderio.app.viewmodel.credits;

import androidx.lifecycle.ViewModel;

@dagger.hilt.codegen.OriginatingElement(
    topLevelClass = CreditPacksViewModel.class
)
public final class CreditPacksViewModelModule {
  /**
   * The private constructor keeps the outer holder from being instantiated.
   */
  private CreditPacksViewModelModule() {
  }

  @dagger.Module
  @dagger.hilt.InstallIn(dagger.hilt.android.components.ViewModelComponent.class)
  public abstract static class CreditPacksViewModelBindingModule {
    private CreditPacksViewModelBindingModule() {
    }

    @dagger.multibindings.LazyClassKey(CreditPacksViewModel.class)
    @dagger.Binds
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @dagger.multibindings.IntoMap
    public abstract ViewModel bindViewModel(CreditPacksViewModel viewModel);
  }

  @dagger.Module
  @dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityRetainedComponent.class)
  public static final class CreditPacksViewModelEnabledModule {
    private CreditPacksViewModelEnabledModule() {
    }

    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @dagger.multibindings.LazyClassKey(CreditPacksViewModel.class)
    @dagger.Provides
    @dagger.multibindings.IntoMap
    public static boolean isEnabled() {
      return true;
    }
  }
}
