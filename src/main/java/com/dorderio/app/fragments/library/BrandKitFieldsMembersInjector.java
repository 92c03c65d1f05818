/*
 * Fills the userRepository field of a BrandKitFields instance. create and the constructor only
 * store the provider, and injectMembers takes a value from it on each call and assigns it through
 * injectUserRepository.
 */
package com.dorderio.app.fragments.library;

import com.dorderio.app.network.UserRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;


@DaggerGenerated
@QualifierMetadata
public final class BrandKitFieldsMembersInjector implements dagger.MembersInjector<BrandKitFields> {
  public final javax.inject.Provider<UserRepository> userRepositoryProvider;

  public BrandKitFieldsMembersInjector(javax.inject.Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  public static dagger.MembersInjector<BrandKitFields> create(
      javax.inject.Provider<UserRepository> userRepositoryProvider) {
    return new BrandKitFieldsMembersInjector(userRepositoryProvider);
  }

  @Override
  public void injectMembers(BrandKitFields instance) {
    // A value is fetched from the provider at every call; this injector caches nothing.
    injectUserRepository(instance, userRepositoryProvider.get());
  }

  @InjectedFieldSignature("com.dorderio.app.fragments.library.BrandKitFields.userRepository")
  public static void injectUserRepository(BrandKitFields instance, UserRepository userRepository) {
    // Plain field write with no null check, so the field must stay visible to this class.
    instance.userRepository = userRepository;
  }
}
