package com.dorderio.app.viewmodel.businesscard;

import androidx.lifecycle.ViewModel;

/**
 * Groups the modules that register this view model and mark it as enabled.
 */
@c8.a_2(
    topLevelClass = DigitalCardViewModel.class
)
public final class DigitalCardViewModelModule {
  private DigitalCardViewModelModule() {
  }

  @m7.h_2
  @o7.e_2(q7.f_2.class)
  public abstract static class DigitalCardViewModelBindingModule {
    private DigitalCardViewModelBindingModule() {
    }

    @s8.f_2(DigitalCardViewModel.class)
    @m7.a_2
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @s8.d_2
    public abstract ViewModel bindViewModel(DigitalCardViewModel viewModel);
  }

  @m7.h_2
  @o7.e_2(q7.b_2.class)
  public static final class DigitalCardViewModelEnabledModule {
    private DigitalCardViewModelEnabledModule() {
    }

    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @s8.f_2(DigitalCardViewModel.class)
    @m7.i_2
    @s8.d_2
    public static boolean isEnabled() {
      return true;
    }
  }
}
