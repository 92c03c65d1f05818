package com.dorderio.app.network;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import hb.c_2;

/**
 * Dagger factory for the singleton UserRepository, built from the application Context, the API
 * service and the dispatchers.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "dagger.hilt.android.qualifiers.ApplicationContext",
    "javax.inject.Named"
})
@DaggerGenerated
public final class UserRepositoryFactory implements Factory<UserRepository> {
  public final c_2<Context> contextProvider;

  public final c_2<ApiService> apiProvider;

  public final c_2<CoroutineDispatchers> dispatchersProvider;

  public UserRepositoryFactory(c_2<Context> contextProvider,
      c_2<ApiService> apiProvider, c_2<CoroutineDispatchers> dispatchersProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public UserRepository get() {
    // All three providers are resolved in constructor order each time a repository is built.
    return newInstance(contextProvider.get(), apiProvider.get(), dispatchersProvider.get());
  }

  public static UserRepositoryFactory create(c_2<Context> contextProvider,
      c_2<ApiService> apiProvider, c_2<CoroutineDispatchers> dispatchersProvider) {
    return new UserRepositoryFactory(contextProvider, apiProvider, dispatchersProvider);
  }

  // Static builder used by generated code; the argument order must match the UserRepository
  // constructor.
  public static UserRepository newInstance(Context context, ApiService api,
      CoroutineDispatchers dispatchers) {
    return new UserRepository(context, api, dispatchers);
  }
}
