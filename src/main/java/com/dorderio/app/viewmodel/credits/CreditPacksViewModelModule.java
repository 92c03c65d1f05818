package com.dorderio.app.viewmodel.credits;

import androidx.lifecycle.ViewModel;

/**
 * Groups the binding module and the key-set module for this view model.
 */
@c8.a_2(
    topLevelClass = CreditPacksViewModel.class
)
public final class CreditPacksViewModelModule {
  private CreditPacksViewModelModule() {
  }

  @m7.h_2
  @o7.e_2(q7.f_2.class)
  public abstract static class CreditPacksViewModelBindingModule {
    private CreditPacksViewModelBindingModule() {
    }

    @s8.f_2(CreditPacksViewModel.class)
    @m7.a_2
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @s8.d_2
    public abstract ViewModel bindViewModel(CreditPacksViewModel viewModel);
  }

  @m7.h_2
  @o7.e_2(q7.b_2.class)
  public static final class CreditPacksViewModelEnabledModule {
    private CreditPacksViewModelEnabledModule() {
    }

    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @s8.f_2(CreditPacksViewModel.class)
    @m7.i_2
    @s8.d_2
    public static boolean isEnabled() {
      return true;
    }
  }
}
