/*
 * Dagger field injector for LandingActivity that keeps one Provider per dependency and, in
 * injectMembers, takes a value from each and writes it straight into the activity's fields. Each
 * static inject method performs a single field write and can be called on its own. create is the
 * factory that wires the three providers. The coroutine scope is the only dependency qualified by
 * @Named("ApplicationScope").
 */
package com.dorderio.app;

import com.dorderio.app.model.FormatsRepository;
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
public final class LandingActivityMembersInjector implements MembersInjector<LandingActivity> {
    /**
     * Each provider is queried on every injectMembers call, so whether an instance is reused
     * depends on how that provider is scoped.
     */
    public final Provider<CoroutineScope> applicationScopeProvider;
    public final Provider<FormatsRepository> formatsRepositoryProvider;
    public final Provider<UserRepository> userRepositoryProvider;

    public LandingActivityMembersInjector(Provider<CoroutineScope> applicationScopeProvider, Provider<FormatsRepository> formatsRepositoryProvider, Provider<UserRepository> userRepositoryProvider) {
        this.applicationScopeProvider = applicationScopeProvider;
        this.formatsRepositoryProvider = formatsRepositoryProvider;
        this.userRepositoryProvider = userRepositoryProvider;
    }

    /**
     * Static factory that only forwards the providers to the constructor; none of the providers is
     * called here.
     */
    public static MembersInjector<LandingActivity> create(Provider<CoroutineScope> applicationScopeProvider, Provider<FormatsRepository> formatsRepositoryProvider, Provider<UserRepository> userRepositoryProvider) {
        return new LandingActivityMembersInjector(applicationScopeProvider, formatsRepositoryProvider, userRepositoryProvider);
    }

    @InjectedFieldSignature("com.dorderio.app.LandingActivity.applicationScope")
    @Named("ApplicationScope")
    public static void injectApplicationScope(LandingActivity landingActivity, CoroutineScope coroutineScope) {
        landingActivity.applicationScope = coroutineScope;
    }

    @InjectedFieldSignature("com.dorderio.app.LandingActivity.formatsRepository")
    public static void injectFormatsRepository(LandingActivity landingActivity, FormatsRepository formatsRepository) {
        landingActivity.formatsRepository = formatsRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.LandingActivity.userRepository")
    public static void injectUserRepository(LandingActivity landingActivity, UserRepository userRepository) {
        landingActivity.userRepository = userRepository;
    }

    @Override // MembersInjector
    public void injectMembers(LandingActivity landingActivity) {
        // Fields are assigned in the order scope, formats repository, user repository. A provider
        // that throws leaves the fields after it unset.
        injectApplicationScope(landingActivity, this.applicationScopeProvider.get());
        injectFormatsRepository(landingActivity, this.formatsRepositoryProvider.get());
        injectUserRepository(landingActivity, this.userRepositoryProvider.get());
    }
}
