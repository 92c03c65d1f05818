/*
 * Dagger members injector that sets four fields on an existing UserProjects: an application
 * CoroutineScope, a FormatsRepository, a SizeRepository and a UserRepository. The constructor
 * stores one provider per field; injectMembers reads them and calls the matching static setters,
 * each of which writes its field directly. The setters can also be called on their own to fill a
 * single field.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;
import com.dorderio.app.network.UserRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Named;
import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import dagger.MembersInjector;

@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
public final class UserProjects_MembersInjector implements MembersInjector<UserProjects> {
  /**
   * Qualified as ApplicationScope at injection, so the scope comes from that named binding rather
   * than from any unqualified CoroutineScope.
   */
  public final Provider<CoroutineScope> appScopeProvider;

  public final Provider<FormatsRepository> formatsRepositoryProvider;

  public final Provider<SizeRepository> sizeRepositoryProvider;

  public final Provider<UserRepository> usersRepositoryProvider;

  public UserProjects_MembersInjector(Provider<CoroutineScope> appScopeProvider,
      Provider<FormatsRepository> formatsRepositoryProvider, Provider<SizeRepository> sizeRepositoryProvider,
      Provider<UserRepository> usersRepositoryProvider) {
    this.appScopeProvider = appScopeProvider;
    this.formatsRepositoryProvider = formatsRepositoryProvider;
    this.sizeRepositoryProvider = sizeRepositoryProvider;
    this.usersRepositoryProvider = usersRepositoryProvider;
  }

  public static MembersInjector<UserProjects> create(Provider<CoroutineScope> appScopeProvider,
      Provider<FormatsRepository> formatsRepositoryProvider, Provider<SizeRepository> sizeRepositoryProvider,
      Provider<UserRepository> usersRepositoryProvider) {
    return new UserProjects_MembersInjector(appScopeProvider, formatsRepositoryProvider, sizeRepositoryProvider, usersRepositoryProvider);
  }

  /**
   * Fields are set in the order scope, formats, sizes, users; each provider is read on every call,
   * and if one throws, the fields after it stay unset.
   */
  @Override
  public void injectMembers(UserProjects instance) {
    injectAppScope(instance, appScopeProvider.get());
    injectFormatsRepository(instance, formatsRepositoryProvider.get());
    injectSizeRepository(instance, sizeRepositoryProvider.get());
    injectUsersRepository(instance, usersRepositoryProvider.get());
  }

  @Named("ApplicationScope")
  @InjectedFieldSignature("com.dorderio.app.fragments.UserProjects.appScope")
  public static void injectAppScope(UserProjects instance, CoroutineScope appScope) {
    instance.appScope = appScope;
  }

  @InjectedFieldSignature("com.dorderio.app.fragments.UserProjects.formatsRepository")
  public static void injectFormatsRepository(UserProjects instance,
      FormatsRepository formatsRepository) {
    instance.formatsRepository = formatsRepository;
  }

  @InjectedFieldSignature("com.dorderio.app.fragments.UserProjects.sizeRepository")
  public static void injectSizeRepository(UserProjects instance, SizeRepository sizeRepository) {
    instance.sizeRepository = sizeRepository;
  }

  /**
   * The field is named usersRepository while its type is UserRepository; the signature string
   * follows the field name.
   */
  @InjectedFieldSignature("com.dorderio.app.fragments.UserProjects.usersRepository")
  public static void injectUsersRepository(UserProjects instance, UserRepository usersRepository) {
    instance.usersRepository = usersRepository;
  }
}
