package com.dorderio.app.activity.main;

import com.dorderio.app.network.Repository;
import com.dorderio.app.network.UserRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.e_2;
import dagger.internal.v_2;

import hb.c_2;

import m7.g_2;

/**
 * Fills SettingsActivity's repository fields from providers, obtaining a fresh get() on every
 * injectMembers call.
 */
@e_2
@v_2
public final class SettingsActivityMembersInjector implements g_2<SettingsActivity> {
    public final c_2<Repository> repositoryProvider;
    public final c_2<UserRepository> userRepositoryProvider;

    /**
     * Parameter order is user repository first, then repository, the reverse of the field
     * declaration order.
     */
    public SettingsActivityMembersInjector(c_2<UserRepository> provider, c_2<Repository> provider2) {
        this.userRepositoryProvider = provider;
        this.repositoryProvider = provider2;
    }

    /**
     * Factory that keeps the same argument order as the constructor.
     */
    public static g_2<SettingsActivity> create(c_2<UserRepository> provider, c_2<Repository> provider2) {
        return new SettingsActivityMembersInjector(provider, provider2);
    }

    @Override // m7.g_2
    public void injectMembers(SettingsActivity settingsActivity) {
        // The user repository is set before the repository; each provider is read once per
        // injection.
        injectUserRepository(settingsActivity, this.userRepositoryProvider.get());
        injectRepository(settingsActivity, this.repositoryProvider.get());
    }

    /**
     * Assigns the field directly, so it must stay non-private in SettingsActivity.
     */
    @InjectedFieldSignature("com.dorderio.app.activity.main.SettingsActivity.repository")
    public static void injectRepository(SettingsActivity settingsActivity, Repository repository) {
        settingsActivity.repository = repository;
    }

    @InjectedFieldSignature("com.dorderio.app.activity.main.SettingsActivity.userRepository")
    public static void injectUserRepository(SettingsActivity settingsActivity, UserRepository userRepository) {
        settingsActivity.userRepository = userRepository;
    }
}
