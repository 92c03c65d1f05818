/*
 * Dagger members injector for SettingsActivity that holds two providers. injectMembers pulls one
 * value from each and writes it directly into the activity's userRepository and repository fields,
 * while the static inject methods perform those single writes on their own.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.network.Repository;
import com.dorderio.app.network.UserRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import dagger.MembersInjector;

@DaggerGenerated
@QualifierMetadata
public final class SettingsActivityMembersInjector implements MembersInjector<SettingsActivity> {
    public final Provider<Repository> repositoryProvider;
    public final Provider<UserRepository> userRepositoryProvider;

    /**
     * The constructor takes the user repository provider first and the repository provider second,
     * the reverse of the field declarations, and create keeps that same order.
     */
    public SettingsActivityMembersInjector(Provider<UserRepository> provider, Provider<Repository> provider2) {
        this.userRepositoryProvider = provider;
        this.repositoryProvider = provider2;
    }

    public static MembersInjector<SettingsActivity> create(Provider<UserRepository> provider, Provider<Repository> provider2) {
        return new SettingsActivityMembersInjector(provider, provider2);
    }

    @Override // dagger.MembersInjector
    public void injectMembers(SettingsActivity settingsActivity) {
        // userRepository is assigned before repository, so if the second get() throws,
        // userRepository stays set while repository remains unassigned.
        injectUserRepository(settingsActivity, this.userRepositoryProvider.get());
        injectRepository(settingsActivity, this.repositoryProvider.get());
    }

    @InjectedFieldSignature("com.dorderio.app.activity.main.SettingsActivity.repository")
    public static void injectRepository(SettingsActivity settingsActivity, Repository repository) {
        settingsActivity.repository = repository;
    }

    @InjectedFieldSignature("com.dorderio.app.activity.main.SettingsActivity.userRepository")
    public static void injectUserRepository(SettingsActivity settingsActivity, UserRepository userRepository) {
        settingsActivity.userRepository = userRepository;
    }
}
