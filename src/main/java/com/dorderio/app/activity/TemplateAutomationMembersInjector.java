/*
 * Dagger members injector that fills TemplateAutomationActivity's repository and userRepository
 * fields from two providers. injectMembers takes one value from each provider and hands it to the
 * static inject helpers, which assign the fields directly; the helpers can also be called on their
 * own. Every injectMembers call asks the providers again, so whether instances are shared depends
 * on how the providers are scoped.
 */
package com.dorderio.app.activity;

import com.dorderio.app.network.Repository;
import com.dorderio.app.network.UserRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import dagger.MembersInjector;

@DaggerGenerated
@QualifierMetadata
public final class TemplateAutomationMembersInjector implements MembersInjector<TemplateAutomationActivity> {
  public final Provider<Repository> repositoryProvider;

  public final Provider<UserRepository> userRepositoryProvider;

  public TemplateAutomationMembersInjector(Provider<Repository> repositoryProvider,
      Provider<UserRepository> userRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  public static MembersInjector<TemplateAutomationActivity> create(
      Provider<Repository> repositoryProvider, Provider<UserRepository> userRepositoryProvider) {
    return new TemplateAutomationMembersInjector(repositoryProvider, userRepositoryProvider);
  }

  @InjectedFieldSignature("com.dorderio.app.activity.TemplateAutomationActivity.repository")
  public static void injectRepository(TemplateAutomationActivity instance, Repository repository) {
    // Direct assignment requires the field to be accessible from this package.
    instance.repository = repository;
  }

  @InjectedFieldSignature("com.dorderio.app.activity.TemplateAutomationActivity.userRepository")
  public static void injectUserRepository(TemplateAutomationActivity instance,
      UserRepository userRepository) {
    instance.userRepository = userRepository;
  }

  @Override
  public void injectMembers(TemplateAutomationActivity instance) {
    // The repository is set before the user repository; if the first provider throws, the second
    // field stays unset.
    injectRepository(instance, repositoryProvider.get());
    injectUserRepository(instance, userRepositoryProvider.get());
  }
}
