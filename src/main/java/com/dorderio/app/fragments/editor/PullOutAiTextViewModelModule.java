/*
 * Registers PullOutAiTextViewModel with Hilt's view model lookup in two parts. The binds module,
 * installed in the view model component, adds the view model to the HiltViewModelMap keyed by its
 * class; the enabled module, installed in the activity-retained component, puts true under the
 * same key in the key set that marks the class as a Hilt view model.
 */
package com.dorderio.app.fragments.editor;

import androidx.lifecycle.ViewModel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import dagger.Provides;

import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@dagger.hilt.codegen.OriginatingElement(topLevelClass = PullOutAiTextViewModel.class)
public final class PullOutAiTextViewModelModule {
    /**
     * The private constructor leaves the outer class only grouping the two nested modules.
     */
    private PullOutAiTextViewModelModule() {
    }

    @dagger.Module
    @dagger.hilt.InstallIn(dagger.hilt.android.components.ViewModelComponent.class)
    public static abstract class PullOutAiTextViewModelBindsModule {
        private PullOutAiTextViewModelBindsModule() {
        }

        @dagger.Binds
        @IntoMap
        @LazyClassKey(PullOutAiTextViewModel.class)
        @HiltViewModelMap
        public abstract ViewModel bindViewModel(PullOutAiTextViewModel pullOutAiTextViewModel);
    }

    @dagger.Module
    @dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityRetainedComponent.class)
    public static final class PullOutAiTextViewModelEnabledModule {
        private PullOutAiTextViewModelEnabledModule() {
        }

        @Provides
        @IntoMap
        @LazyClassKey(PullOutAiTextViewModel.class)
        @HiltViewModelMap.KeySet
        public static boolean provideEnabled() {
            return true;
        }
    }
}
