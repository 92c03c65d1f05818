/*
 * Builds UserRepository instances for Dagger from providers of an application Context, an
 * ApiService and CoroutineDispatchers. create stores the providers, and get() resolves each once
 * before newInstance calls the constructor in the same order.
 */
package com.dorderio.app.network;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import app.dispatch.CoroutineDispatchers;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "dagger.hilt.android.qualifiers.ApplicationContext",
    "javax.inject.Named"
})
@DaggerGenerated
public final class UserRepositoryFactory implements Factory<UserRepository> {
  // Supplies the Context, marked in the metadata with the ApplicationContext qualifier.
  public final Provider<Context> contextProvider;

  public final Provider<ApiService> apiProvider;

  public final Provider<CoroutineDispatchers> dispatchersProvider;

  public UserRepositoryFactory(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider, Provider<CoroutineDispatchers> dispatchersProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  // Each call yields a new UserRepository; this method keeps no instance for the Singleton scope.
  @Override
  public UserRepository get() {
    return newInstance(contextProvider.get(), apiProvider.get(), dispatchersProvider.get());
  }

  public static UserRepositoryFactory create(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider, Provider<CoroutineDispatchers> dispatchersProvider) {
    return new UserRepositoryFactory(contextProvider, apiProvider, dispatchersProvider);
  }

  // Builds one directly from values that are already resolved.
  public static UserRepository newInstance(Context context, ApiService api,
      CoroutineDispatchers dispatchers) {
    return new UserRepository(context, api, dispatchers);
  }
}
