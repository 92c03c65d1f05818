package com.dorderio.app.fragments;

import com.dorderio.app.network.UserRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import injection.FieldInjector;

import providers.InstanceProvider;

@QualifierMetadata
@DaggerGenerated
public final class TeamMembersInjector implements FieldInjector<Team> {
    public final InstanceProvider<UserRepository> userRepositoryProvider;

    public TeamMembersInjector(InstanceProvider<UserRepository> userRepositoryProvider) {
        this.userRepositoryProvider = userRepositoryProvider;
    }

    /**
     * Each call returns a new injector sharing the given provider.
     */
    public static FieldInjector<Team> create(InstanceProvider<UserRepository> userRepositoryProvider) {
        return new TeamMembersInjector(userRepositoryProvider);
    }

    /**
     * Writes the field directly, so Team.userRepository must stay non-private and keep this name
     * to match the signature.
     */
    @InjectedFieldSignature("com.dorderio.app.fragments.Team.userRepository")
    public static void injectUserRepository(Team team, UserRepository userRepository) {
        team.userRepository = userRepository;
    }

    @Override // injection.FieldInjector
    public void injectMembers(Team team) {
        // Asks the provider on every call, so whether each Team gets a shared instance depends on
        // the provider's scope.
        injectUserRepository(team, this.userRepositoryProvider.get());
    }
}
