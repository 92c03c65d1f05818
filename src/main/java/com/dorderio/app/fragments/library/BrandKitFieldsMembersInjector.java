package com.dorderio.app.fragments.library;

import com.dorderio.app.network.UserRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.e_2;
import dagger.internal.v_2;

import hb.c_2;

@e_2
@v_2
public final class BrandKitFieldsMembersInjector implements m7.g_2<BrandKitFields> {
  /**
   * Provider that is read once per injectMembers call, so every instance gets whatever the
   * provider hands out at that moment.
   */
  public final c_2<UserRepository> userRepositoryProvider;

  public BrandKitFieldsMembersInjector(c_2<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  /**
   * Factory method that returns the same injector as the constructor, typed as the
   * members-injector interface.
   */
  public static m7.g_2<BrandKitFields> create(
      c_2<UserRepository> userRepositoryProvider) {
    return new BrandKitFieldsMembersInjector(userRepositoryProvider);
  }

  @Override
  public void injectMembers(BrandKitFields instance) {
    // This must run before the fragment reads userRepository, because until then the field has not
    // been set.
    injectUserRepository(instance, userRepositoryProvider.get());
  }

  /**
   * The annotation names the exact field being written, so renaming the field also requires
   * changing this string.
   */
  @InjectedFieldSignature("com.dorderio.app.fragments.library.BrandKitFields.userRepository")
  public static void injectUserRepository(BrandKitFields instance, UserRepository userRepository) {
    instance.userRepository = userRepository;
  }
}
