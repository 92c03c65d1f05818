/*
 * Registers EditorViewModel with Hilt's view model lookup through two nested modules. The module
 * in the activity-retained component adds the class to the key set with the value true. The module
 * in the view model component binds an EditorViewModel into the ViewModel map. Both entries use
 * the EditorViewModel class key, so they must name the same class.
 */
package com.dorderio.app.activity.main;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.hilt.codegen.OriginatingElement;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@OriginatingElement(
    topLevelClass = EditorViewModel.class
)
public final class EditorViewModelModule {
  /**
   * The outer class only groups the modules; its private constructor keeps it from being
   * instantiated.
   */
  private EditorViewModelModule() {
  }

  @Module
  @InstallIn({ActivityRetainedComponent.class})
  public static final class EditorViewModelEnabledModule {
    private EditorViewModelEnabledModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(EditorViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean isEnabled() {
      return true;
    }
  }

  @Module
  @InstallIn({ViewModelComponent.class})
  public abstract static class EditorViewModelBindsModule {
    private EditorViewModelBindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(EditorViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel bind_EditorViewModel(EditorViewModel viewModel);
  }
}
