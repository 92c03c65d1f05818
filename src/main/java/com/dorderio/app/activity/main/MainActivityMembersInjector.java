/*
 * Dagger members injector for MainActivity. It holds one provider per repository field, and on
 * each injectMembers call it asks every provider for a value and writes that value straight into
 * the matching MainActivity field. The static inject methods each do one assignment and can be
 * called alone. Because the fields are assigned directly, they must be visible from this package
 * and must not be final.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.network.ConfigRepository;
import com.dorderio.app.network.Repository;
import com.dorderio.app.network.UserRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import dagger.MembersInjector;

@DaggerGenerated
@QualifierMetadata
public final class MainActivityMembersInjector implements MembersInjector<MainActivity> {
    /**
     * Providers are kept instead of values, so get() runs on every injectMembers call; whether
     * that yields a new or a shared object depends on the binding behind each provider.
     */
    public final Provider<ConfigRepository> configRepositoryProvider;
    public final Provider<FormatsRepository> formatsRepositoryProvider;
    public final Provider<Repository> repositoryProvider;
    public final Provider<UserRepository> userRepositoryProvider;

    /**
     * Parameter order is repository, config, user, formats; the generic types stop a caller from
     * mixing them up at compile time.
     */
    public MainActivityMembersInjector(Provider<Repository> provider, Provider<ConfigRepository> provider2, Provider<UserRepository> provider3, Provider<FormatsRepository> provider4) {
        this.repositoryProvider = provider;
        this.configRepositoryProvider = provider2;
        this.userRepositoryProvider = provider3;
        this.formatsRepositoryProvider = provider4;
    }

    public static MembersInjector<MainActivity> create(Provider<Repository> provider, Provider<ConfigRepository> provider2, Provider<UserRepository> provider3, Provider<FormatsRepository> provider4) {
        return new MainActivityMembersInjector(provider, provider2, provider3, provider4);
    }

    @Override // dagger.MembersInjector
    public void injectMembers(MainActivity mainActivity) {
        // Fields are set in this order, so if one provider's get() throws, the fields after it
        // stay unset.
        injectRepository(mainActivity, this.repositoryProvider.get());
        injectConfigRepository(mainActivity, this.configRepositoryProvider.get());
        injectUserRepository(mainActivity, this.userRepositoryProvider.get());
        injectFormatsRepository(mainActivity, this.formatsRepositoryProvider.get());
    }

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
