package com.dorderio.app.activity.main;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.network.ConfigRepository;
import com.dorderio.app.network.Repository;
import com.dorderio.app.network.UserRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.e_2;
import dagger.internal.v_2;

import hb.c_2;

import m7.g_2;

/**
 * Fills MainActivity's four repository fields from providers on each injectMembers call.
 */
@e_2
@v_2
public final class MainActivityMembersInjector implements g_2<MainActivity> {
    public final c_2<ConfigRepository> configRepositoryProvider;
    public final c_2<FormatsRepository> formatsRepositoryProvider;
    public final c_2<Repository> repositoryProvider;
    public final c_2<UserRepository> userRepositoryProvider;

    /**
     * Constructor order is repository, config, user, formats; create() and the injection order
     * follow it.
     */
    public MainActivityMembersInjector(c_2<Repository> provider, c_2<ConfigRepository> provider2, c_2<UserRepository> provider3, c_2<FormatsRepository> provider4) {
        this.repositoryProvider = provider;
        this.configRepositoryProvider = provider2;
        this.userRepositoryProvider = provider3;
        this.formatsRepositoryProvider = provider4;
    }

    public static g_2<MainActivity> create(c_2<Repository> provider, c_2<ConfigRepository> provider2, c_2<UserRepository> provider3, c_2<FormatsRepository> provider4) {
        return new MainActivityMembersInjector(provider, provider2, provider3, provider4);
    }

    @Override // m7.g_2
    public void injectMembers(MainActivity mainActivity) {
        // Each provider is read once per injection, in the same order as the constructor
        // parameters.
        injectRepository(mainActivity, this.repositoryProvider.get());
        injectConfigRepository(mainActivity, this.configRepositoryProvider.get());
        injectUserRepository(mainActivity, this.userRepositoryProvider.get());
        injectFormatsRepository(mainActivity, this.formatsRepositoryProvider.get());
    }

    /**
     * Direct field assignment, so each target field must stay non-private in MainActivity.
     */
    @InjectedFieldSignature("com.dorderio.app.activity.main.MainActivity.repository")
    public static void injectRepository(MainActivity mainActivity, Repository repository) {
        mainActivity.repository = repository;
    }

    @InjectedFieldSignature("com.dorderio.app.activity.main.MainActivity.configRepository")
    public static void injectConfigRepository(MainActivity mainActivity, ConfigRepository configRepository) {
        mainActivity.configRepository = configRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.activity.main.MainActivity.userRepository")
    public static void injectUserRepository(MainActivity mainActivity, UserRepository userRepository) {
        mainActivity.userRepository = userRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.activity.main.MainActivity.formatsRepository")
    public static void injectFormatsRepository(MainActivity mainActivity, FormatsRepository formatsRepository) {
        mainActivity.formatsRepository = formatsRepository;
    }
}
