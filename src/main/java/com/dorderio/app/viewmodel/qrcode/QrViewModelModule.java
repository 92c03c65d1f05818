/*
 * Registers QrViewModel with Hilt in two parts. The binding module, installed in the view-model
 * component, adds the instance to the view-model map under its class key. The enabled module,
 * installed in the activity-retained component, adds a true entry under that key to the key set.
 */
package com.dorderio.app.viewmodel.qrcode;

import androidx.lifecycle.ViewModel;

@dagger.hilt.codegen.OriginatingElement(
    topLevelClass = QrViewModel.class
)
public final class QrViewModelModule {
  /**
   * The private constructor prevents instances of the outer holder.
   */
  private QrViewModelModule() {
  }

  @dagger.Module
  @dagger.hilt.InstallIn(dagger.hilt.android.components.ViewModelComponent.class)
  public abstract static class QrViewModelBindingModule {
    private QrViewModelBindingModule() {
    }

    @dagger.multibindings.LazyClassKey(QrViewModel.class)
    @dagger.Binds
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @dagger.multibindings.IntoMap
    public abstract ViewModel bindViewModel(QrViewModel viewModel);
  }

  @dagger.Module
  @dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityRetainedComponent.class)
  public static final class QrViewModelEnabledModule {
    private QrViewModelEnabledModule() {
    }

    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @dagger.multibindings.LazyClassKey(QrViewModel.class)
    @dagger.Provides
    @dagger.multibindings.IntoMap
    public static boolean isEnabled() {
      return true;
    }
  }
}
