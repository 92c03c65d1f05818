/*
 * Dagger members injector for Team. Each injectMembers call asks the provider for a UserRepository
 * and writes it to the fragment's userRepository field through injectUserRepository. The static
 * create and injectUserRepository methods let generated component code either build this injector
 * or set the field directly.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.network.UserRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import dagger.MembersInjector;

import dagger.internal.Provider;

@QualifierMetadata
@DaggerGenerated
public final class TeamMembersInjector implements MembersInjector<Team> {
    public final Provider<UserRepository> userRepositoryProvider;

    public TeamMembersInjector(Provider<UserRepository> userRepositoryProvider) {
        this.userRepositoryProvider = userRepositoryProvider;
    }

    public static MembersInjector<Team> create(Provider<UserRepository> userRepositoryProvider) {
        return new TeamMembersInjector(userRepositoryProvider);
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.Team.userRepository")
    public static void injectUserRepository(Team team, UserRepository userRepository) {
        team.userRepository = userRepository;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(Team team) {
        // Calls get on every injection, so the provider's scoping decides whether Team instances
        // share one repository.
        injectUserRepository(team, this.userRepositoryProvider.get());
    }
}
