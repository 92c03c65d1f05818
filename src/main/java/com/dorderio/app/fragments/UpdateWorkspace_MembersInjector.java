package com.dorderio.app.fragments;

import com.dorderio.app.network.Repository;

import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import app.dispatch.CoroutineDispatchers;

import hb.b_2;
import hb.c_2;

import m7.g_2;

/**
 * Sets the repository and dispatchers fields of UpdateWorkspace. The dispatchers come from the
 * qualifier named "Dispatchers".
 */
@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
public final class UpdateWorkspace_MembersInjector implements g_2<UpdateWorkspace> {
  public final c_2<Repository> repositoryProvider;

  public final c_2<CoroutineDispatchers> dispatchersProvider;

  public UpdateWorkspace_MembersInjector(c_2<Repository> repositoryProvider,
      c_2<CoroutineDispatchers> dispatchersProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  public static g_2<UpdateWorkspace> create(c_2<Repository> repositoryProvider,
      c_2<CoroutineDispatchers> dispatchersProvider) {
    return new UpdateWorkspace_MembersInjector(repositoryProvider, dispatchersProvider);
  }

  @Override
  public void injectMembers(UpdateWorkspace instance) {
    injectRepository(instance, repositoryProvider.get());
    injectDispatchers(instance, dispatchersProvider.get());
  }

  @InjectedFieldSignature("com.dorderio.app.fragments.UpdateWorkspace.repository")
  public static void injectRepository(UpdateWorkspace instance, Repository repository) {
    instance.repository = repository;
  }

  /**
   * The qualifier must match the name the dispatchers binding was provided under, or injection
   * resolves a different binding.
   */
  @b_2("Dispatchers")
  @InjectedFieldSignature("com.dorderio.app.fragments.UpdateWorkspace.dispatchers")
  public static void injectDispatchers(UpdateWorkspace instance, CoroutineDispatchers dispatchers) {
    instance.dispatchers = dispatchers;
  }
}
