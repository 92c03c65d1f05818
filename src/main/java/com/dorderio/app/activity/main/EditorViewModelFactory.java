/*
 * Builds EditorViewModel instances from a Repository provider. On each call, get takes a
 * repository from the provider and passes it to newInstance, so every get yields a new view model.
 * newInstance can also be called directly with a ready repository.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.network.Repository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EditorViewModelFactory implements Factory<EditorViewModel> {
  public final Provider<Repository> repositoryProvider;

  public EditorViewModelFactory(Provider<Repository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public EditorViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  // create returns a new factory on every call; nothing is cached here.
  public static EditorViewModelFactory create(Provider<Repository> repositoryProvider) {
    return new EditorViewModelFactory(repositoryProvider);
  }

  public static EditorViewModel newInstance(Repository repository) {
    return new EditorViewModel(repository);
  }
}
