/*
 * Dagger members injector that fills two fields of an existing UpdateWorkspace: its Repository and
 * its CoroutineDispatchers. injectMembers reads each stored provider and passes the value to a
 * static setter that assigns the field directly, so those fields must be visible from this
 * package.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.network.Repository;

import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import app.dispatch.CoroutineDispatchers;

import javax.inject.Named;
import javax.inject.Provider;

import dagger.MembersInjector;

@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
public final class UpdateWorkspace_MembersInjector implements MembersInjector<UpdateWorkspace> {
  public final Provider<Repository> repositoryProvider;

  public final Provider<CoroutineDispatchers> dispatchersProvider;

  public UpdateWorkspace_MembersInjector(Provider<Repository> repositoryProvider,
      Provider<CoroutineDispatchers> dispatchersProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  public static MembersInjector<UpdateWorkspace> create(Provider<Repository> repositoryProvider,
      Provider<CoroutineDispatchers> dispatchersProvider) {
    return new UpdateWorkspace_MembersInjector(repositoryProvider, dispatchersProvider);
  }

  /**
   * Repository is set before dispatchers; each call reads both providers again, so injecting the
   * same instance twice may replace its fields with new objects, depending on the providers.
   */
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
   * The Named qualifier selects the dispatchers binding labelled Dispatchers; an unqualified
   * CoroutineDispatchers binding would not match.
   */
  @Named("Dispatchers")
  @InjectedFieldSignature("com.dorderio.app.fragments.UpdateWorkspace.dispatchers")
  public static void injectDispatchers(UpdateWorkspace instance, CoroutineDispatchers dispatchers) {
    instance.dispatchers = dispatchers;
  }
}
