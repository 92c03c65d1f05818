/*
 * Dagger factory for UpdateDataAgeUseCase, whose one dependency is a RecyclerCache. get() reads it
 * from the stored provider and passes it to newInstance, which calls the constructor; create()
 * wraps the constructor.
 */
package com.dorderio.app.domain;

import com.dorderio.core.base.AppHooks.RecyclerCache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("dagger.hilt.android.scopes.FragmentScoped")
public final class UpdateDataAgeUseCase_Factory implements Factory<UpdateDataAgeUseCase> {
  public final Provider<RecyclerCache> coreProvider;

  public UpdateDataAgeUseCase_Factory(Provider<RecyclerCache> coreProvider) {
    this.coreProvider = coreProvider;
  }

  /**
   * A new use case is built on each call; this class holds no instance of its own, despite the
   * fragment scope in its metadata.
   */
  @Override
  public UpdateDataAgeUseCase get() {
    return newInstance(coreProvider.get());
  }

  public static UpdateDataAgeUseCase_Factory create(Provider<RecyclerCache> coreProvider) {
    return new UpdateDataAgeUseCase_Factory(coreProvider);
  }

  public static UpdateDataAgeUseCase newInstance(RecyclerCache core) {
    return new UpdateDataAgeUseCase(core);
  }
}
