package com.dorderio.app.fragments.editor;

import androidx.lifecycle.SavedStateHandle;

import com.dorderio.app.network.ConfigRepository;
import com.dorderio.app.network.Repository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hb.c_2;

/**
 * Builds a PullOutAiTextViewModel with new provider values on each get().
 */
@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class PullOutAiTextViewModelFactory implements Factory<PullOutAiTextViewModel> {
    public final c_2<ConfigRepository> configRepositoryProvider;
    public final hb.c_2<SavedStateHandle> handleProvider;
    public final hb.c_2<Repository> repositoryProvider;

    /**
     * Argument order is handle, repository, config, matching newInstance.
     */
    public PullOutAiTextViewModelFactory(hb.c_2<SavedStateHandle> cVar, hb.c_2<Repository> cVar2, c_2<ConfigRepository> cVar3) {
        this.handleProvider = cVar;
        this.repositoryProvider = cVar2;
        this.configRepositoryProvider = cVar3;
    }

    public static PullOutAiTextViewModelFactory create(hb.c_2<SavedStateHandle> cVar, hb.c_2<Repository> cVar2, c_2<ConfigRepository> cVar3) {
        return new PullOutAiTextViewModelFactory(cVar, cVar2, cVar3);
    }

    public static PullOutAiTextViewModel newInstance(SavedStateHandle savedStateHandle, Repository repository, ConfigRepository configRepository) {
        return new PullOutAiTextViewModel(savedStateHandle, repository, configRepository);
    }

    @Override
    public PullOutAiTextViewModel get() {
        // The providers are queried in constructor order at each call.
        return newInstance(this.handleProvider.get(), this.repositoryProvider.get(), this.configRepositoryProvider.get());
    }
}
