/*
 * Registers MediaPickerViewModel with Hilt's view model map through two nested modules: one binds
 * the view model into the map, and the other records its class key in the key set.
 */
package com.dorderio.app.fragments.create;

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

@OriginatingElement(topLevelClass = MediaPickerViewModel.class)
public final class MediaPickerViewModelModule {
    private MediaPickerViewModelModule() {
    }

    @Module
    @InstallIn(ViewModelComponent.class)
    public static abstract class BindsModule {
        /**
         * Binds adds MediaPickerViewModel as a ViewModel entry keyed by its class, and Dagger
         * supplies the instance from that class's own binding.
         */
        @IntoMap
        @LazyClassKey(MediaPickerViewModel.class)
        @HiltViewModelMap
        @Binds
        public abstract ViewModel bindViewModel(MediaPickerViewModel mediaPickerViewModel);

        private BindsModule() {
        }
    }

    @Module
    @InstallIn(ActivityRetainedComponent.class)
    public static final class KeySetModule {
        private KeySetModule() {
        }

        /**
         * Contributes true under the view model's class key so the key set lists it; this module
         * lives in the activity-retained component rather than the view model component.
         */
        @LazyClassKey(MediaPickerViewModel.class)
        @Provides
        @HiltViewModelMap.KeySet
        @IntoMap
        public static boolean provideKeySet() {
            return true;
        }
    }
}
