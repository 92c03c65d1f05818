package com.dorderio.app.viewmodel.businesscard;

import androidx.lifecycle.ViewModel;

/**
 * Groups the binding module and the key-set module that register this view model.
 */
@c8.a_2(
    topLevelClass = CardLoginViewModel.class
)
public final class CardLoginViewModelModule {
  private CardLoginViewModelModule() {
  }

  @m7.h_2
  @o7.e_2(q7.f_2.class)
  public abstract static class CardLoginViewModelBindingModule {
    private CardLoginViewModelBindingModule() {
    }

    @s8.f_2(CardLoginViewModel.class)
    @m7.a_2
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @s8.d_2
    public abstract ViewModel bindViewModel(CardLoginViewModel viewModel);
  }

  @m7.h_2
  @o7.e_2(q7.b_2.class)
  public static final class CardLoginViewModelEnabledModule {
    private CardLoginViewModelEnabledModule() {
    }

    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @s8.f_2(CardLoginViewModel.class)
    @m7.i_2
    @s8.d_2
    public static boolean isEnabled() {
      return true;
    }
  }
}
