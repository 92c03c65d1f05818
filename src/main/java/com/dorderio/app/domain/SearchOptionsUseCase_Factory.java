/*
 * Dagger factory for the generic SearchOptionsUseCase, which depends on a Repository, an
 * UpdateDataAgeUseCase and a MediaPagination. The constructor stores the three providers, get()
 * reads them and newInstance calls the use case constructor with the values in that same order.
 */
package com.dorderio.app.domain;

import com.dorderio.app.model.Licenseable;
import com.dorderio.app.network.Repository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * The type parameter T, bounded by Licenseable, only fixes the static type of what get() returns;
 * because of erasure nothing checks it at runtime.
 */
@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("dagger.hilt.android.scopes.FragmentScoped")
public final class SearchOptionsUseCase_Factory<T extends Licenseable> implements Factory<SearchOptionsUseCase<T>> {
  public final Provider<Repository> repositoryProvider;

  public final Provider<UpdateDataAgeUseCase> optionsProvider;

  public final Provider<MediaPagination> stateProvider;

  public SearchOptionsUseCase_Factory(Provider<Repository> repositoryProvider,
      Provider<UpdateDataAgeUseCase> optionsProvider, Provider<MediaPagination> stateProvider) {
    this.repositoryProvider = repositoryProvider;
    this.optionsProvider = optionsProvider;
    this.stateProvider = stateProvider;
  }

  /**
   * Each call queries all three providers and builds a new use case; whether the repository,
   * options or state objects are shared between use cases depends on the providers.
   */
  @Override
  public SearchOptionsUseCase<T> get() {
    return newInstance(repositoryProvider.get(), optionsProvider.get(), stateProvider.get());
  }

  public static <T extends Licenseable> SearchOptionsUseCase_Factory<T> create(
      Provider<Repository> repositoryProvider, Provider<UpdateDataAgeUseCase> optionsProvider,
      Provider<MediaPagination> stateProvider) {
    return new SearchOptionsUseCase_Factory<T>(repositoryProvider, optionsProvider, stateProvider);
  }

  /**
   * Lets a caller build the use case directly from values it already holds, bypassing the
   * providers.
   */
  public static <T extends Licenseable> SearchOptionsUseCase<T> newInstance(
      Repository repository, UpdateDataAgeUseCase options, MediaPagination state) {
    return new SearchOptionsUseCase<T>(repository, options, state);
  }
}
