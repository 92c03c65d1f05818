/*
 * Fills a UnitFilterPicker's userRepository field with a UserRepository. injectMembers asks the
 * stored provider for a value and writes it through injectUserRepository, so the field is set only
 * when injection runs.
 */
package com.dorderio.app.widget;

import com.dorderio.app.network.UserRepository;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
public final class UnitFilterPickerMembersInjector implements dagger.MembersInjector<UnitFilterPicker> {
    public final javax.inject.Provider<UserRepository> userRepositoryProvider;

    public UnitFilterPickerMembersInjector(javax.inject.Provider<UserRepository> userRepositoryProvider) {
        this.userRepositoryProvider = userRepositoryProvider;
    }

    /**
     * Static factory that does the same as the constructor.
     */
    public static dagger.MembersInjector<UnitFilterPicker> create(javax.inject.Provider<UserRepository> userRepositoryProvider) {
        return new UnitFilterPickerMembersInjector(userRepositoryProvider);
    }

    @dagger.internal.InjectedFieldSignature("com.dorderio.app.widget.UnitFilterPicker.userRepository")
    public static void injectUserRepository(UnitFilterPicker unitFilterPicker, UserRepository userRepository) {
        unitFilterPicker.userRepository = userRepository;
    }

    @Override
    public void injectMembers(UnitFilterPicker unitFilterPicker) {
        // Calls get on every injection, so whether pickers share one repository depends on how the
        // provider is bound.
        injectUserRepository(unitFilterPicker, this.userRepositoryProvider.get());
    }
}
