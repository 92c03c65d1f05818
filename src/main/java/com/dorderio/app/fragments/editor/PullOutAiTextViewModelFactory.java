/*
 * Dagger factory for PullOutAiTextViewModel. It keeps providers for the saved-state handle, the
 * repository and the config repository; each get() pulls one value from every provider and passes
 * them to newInstance, which calls the constructor in that order.
 */
package com.dorderio.app.fragments.editor;

import androidx.lifecycle.SavedStateHandle;

import com.dorderio.app.network.ConfigRepository;
import com.dorderio.app.network.Repository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class PullOutAiTextViewModelFactory implements Factory<PullOutAiTextViewModel> {
    public final Provider<ConfigRepository> configRepositoryProvider;
    public final javax.inject.Provider<SavedStateHandle> handleProvider;
    public final javax.inject.Provider<Repository> repositoryProvider;

    /**
     * Arguments are stored in the same order that the view model's constructor takes them.
     */
    public PullOutAiTextViewModelFactory(javax.inject.Provider<SavedStateHandle> cVar, javax.inject.Provider<Repository> cVar2, Provider<ConfigRepository> cVar3) {
        this.handleProvider = cVar;
        this.repositoryProvider = cVar2;
        this.configRepositoryProvider = cVar3;
    }

    public static PullOutAiTextViewModelFactory create(javax.inject.Provider<SavedStateHandle> cVar, javax.inject.Provider<Repository> cVar2, Provider<ConfigRepository> cVar3) {
        return new PullOutAiTextViewModelFactory(cVar, cVar2, cVar3);
    }

    /**
     * Builds the view model from values already in hand, without providers; get() goes through
     * here.
     */
    public static PullOutAiTextViewModel newInstance(SavedStateHandle savedStateHandle, Repository repository, ConfigRepository configRepository) {
        return new PullOutAiTextViewModel(savedStateHandle, repository, configRepository);
    }

    @Override
    public PullOutAiTextViewModel get() {
        return newInstance(this.handleProvider.get(), this.repositoryProvider.get(), this.configRepositoryProvider.get());
    }
}
