/*
 * Injects the single userRepository field of an EditProfileActivity. The Provider captured by the
 * constructor or by create is asked for a value on each injectMembers call. The static
 * injectUserRepository then writes that value directly into the activity's field, and it can also
 * be used alone with a ready repository.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.network.UserRepository;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EditProfileActivityUserRepositoryInjector implements MembersInjector<EditProfileActivity> {
  public final Provider<UserRepository> userRepositoryProvider;

  public EditProfileActivityUserRepositoryInjector(
      Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  public static MembersInjector<EditProfileActivity> create(
      Provider<UserRepository> userRepositoryProvider) {
    return new EditProfileActivityUserRepositoryInjector(userRepositoryProvider);
  }

  @Override
  public void injectMembers(EditProfileActivity instance) {
    // Each injection performs a fresh get, so whether activities share one repository depends only
    // on the provider.
    injectUserRepository(instance, userRepositoryProvider.get());
  }

  @InjectedFieldSignature("com.dorderio.app.activity.main.EditProfileActivity.userRepository")
  public static void injectUserRepository(EditProfileActivity instance,
      UserRepository userRepository) {
    instance.userRepository = userRepository;
  }
}
