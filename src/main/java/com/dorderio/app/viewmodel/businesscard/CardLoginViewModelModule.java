/*
 * Registers CardLoginViewModel with Hilt in two parts. The binding module, installed in the
 * view-model component, puts the instance into the view-model map under its class key. The enabled
 * module, installed in the activity-retained component, adds a true entry to the key set under
 * that same class key.
 */
package com.dorderio.app.viewmodel.businesscard;

import androidx.lifecycle.ViewModel;

@dagger.hilt.codegen.OriginatingElement(
    topLevelClass = CardLoginViewModel.class
)
public final class CardLoginViewModelModule {
  /**
   * The private constructor stops the outer holder from being instantiated.
   */
  private CardLoginViewModelModule() {
  }

  @dagger.Module
  @dagger.hilt.InstallIn(dagger.hilt.android.components.ViewModelComponent.class)
  public abstract static class CardLoginViewModelBindingModule {
    private CardLoginViewModelBindingModule() {
    }

    @dagger.multibindings.LazyClassKey(CardLoginViewModel.class)
    @dagger.Binds
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @dagger.multibindings.IntoMap
    public abstract ViewModel bindViewModel(CardLoginViewModel viewModel);
  }

  @dagger.Module
  @dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityRetainedComponent.class)
  public static final class CardLoginViewModelEnabledModule {
    private CardLoginViewModelEnabledModule() {
    }

    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @dagger.multibindings.LazyClassKey(CardLoginViewModel.class)
    @dagger.Provides
    @dagger.multibindings.IntoMap
    public static boolean isEnabled() {
      return true;
    }
  }
}
