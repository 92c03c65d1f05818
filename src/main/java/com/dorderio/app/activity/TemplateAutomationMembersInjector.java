package com.dorderio.app.activity;

import com.dorderio.app.network.Repository;
import com.dorderio.app.network.UserRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.e_2;
import dagger.internal.v_2;

import hb.c_2;

import m7.g_2;

/**
 * Sets the template automation activity's repository fields from providers.
 */
@e_2
@v_2
public final class TemplateAutomationMembersInjector implements g_2<TemplateAutomationActivity> {
  /**
   * A fresh get is made on each injection, so scope depends on the provider.
   */
  public final c_2<Repository> repositoryProvider;

  public final c_2<UserRepository> userRepositoryProvider;

  public TemplateAutomationMembersInjector(c_2<Repository> repositoryProvider,
      c_2<UserRepository> userRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  /**
   * Factory equivalent to the constructor, for generated component code.
   */
  public static g_2<TemplateAutomationActivity> create(
      c_2<Repository> repositoryProvider, c_2<UserRepository> userRepositoryProvider) {
    return new TemplateAutomationMembersInjector(repositoryProvider, userRepositoryProvider);
  }

  /**
   * The annotation names the target field; renaming the field requires updating it.
   */
  @InjectedFieldSignature("com.dorderio.app.activity.TemplateAutomationActivity.repository")
  public static void injectRepository(TemplateAutomationActivity instance, Repository repository) {
    instance.repository = repository;
  }

  /**
   * The annotation names the target field; renaming the field requires updating it.
   */
  @InjectedFieldSignature("com.dorderio.app.activity.TemplateAutomationActivity.userRepository")
  public static void injectUserRepository(TemplateAutomationActivity instance,
      UserRepository userRepository) {
    instance.userRepository = userRepository;
  }

  /**
   * Injects the repository first, then the user repository; each provider is queried once per
   * call.
   */
  @Override
  public void injectMembers(TemplateAutomationActivity instance) {
    injectRepository(instance, repositoryProvider.get());
    injectUserRepository(instance, userRepositoryProvider.get());
  }
}
