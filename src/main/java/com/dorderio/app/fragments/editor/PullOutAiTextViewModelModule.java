package com.dorderio.app.fragments.editor;

import androidx.lifecycle.ViewModel;

import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

import m7.i_2;

import s8.d_2;
import s8.f_2;

/**
 * Registers PullOutAiTextViewModel in the Hilt view-model map.
 */
@c8.a_2(topLevelClass = PullOutAiTextViewModel.class)
public final class PullOutAiTextViewModelModule {
    private PullOutAiTextViewModelModule() {
    }

    @m7.h_2
    @o7.e_2(q7.f_2.class)
    public static abstract class BindViewModelModule {
        private BindViewModelModule() {
        }

        @m7.a_2
        @d_2
        @f_2(PullOutAiTextViewModel.class)
        @HiltViewModelMap
        public abstract ViewModel bindViewModel(PullOutAiTextViewModel pullOutAiTextViewModel);
    }

    @m7.h_2
    @o7.e_2(q7.b_2.class)
    public static final class ProvideEnabledModule {
        private ProvideEnabledModule() {
        }

        /**
         * Adds the class to the key set. Returning true always enables it.
         */
        @i_2
        @d_2
        @f_2(PullOutAiTextViewModel.class)
        @HiltViewModelMap.KeySet
        public static boolean provideEnabled() {
            return true;
        }
    }
}
