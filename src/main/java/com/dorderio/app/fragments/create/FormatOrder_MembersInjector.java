/*
 * Dagger members injector for FormatOrder. It keeps providers for the formats, size and user
 * repositories, and injectMembers obtains one value from each and stores it in the fragment's
 * field of the same name. Each static inject method writes one field and can be used alone, while
 * create simply builds an injector around the three providers. No qualifiers are involved, so any
 * unqualified binding of each type satisfies it.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;
import com.dorderio.app.network.UserRepository;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
public final class FormatOrder_MembersInjector implements MembersInjector<FormatOrder> {
    public final Provider<FormatsRepository> formatsRepositoryProvider;
    public final Provider<SizeRepository> sizeRepositoryProvider;
    public final Provider<UserRepository> userRepositoryProvider;

    /**
     * Parameters run formats, size, user, matching the fields this constructor assigns; create
     * passes them through in the same order.
     */
    public FormatOrder_MembersInjector(Provider<FormatsRepository> provider, Provider<SizeRepository> provider2, Provider<UserRepository> provider3) {
        this.formatsRepositoryProvider = provider;
        this.sizeRepositoryProvider = provider2;
        this.userRepositoryProvider = provider3;
    }

    public static MembersInjector<FormatOrder> create(Provider<FormatsRepository> provider, Provider<SizeRepository> provider2, Provider<UserRepository> provider3) {
        return new FormatOrder_MembersInjector(provider, provider2, provider3);
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.FormatOrder.formatsRepository")
    public static void injectFormatsRepository(FormatOrder formatOrder, FormatsRepository formatsRepository) {
        formatOrder.formatsRepository = formatsRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.FormatOrder.sizeRepository")
    public static void injectSizeRepository(FormatOrder formatOrder, SizeRepository sizeRepository) {
        formatOrder.sizeRepository = sizeRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.FormatOrder.userRepository")
    public static void injectUserRepository(FormatOrder formatOrder, UserRepository userRepository) {
        formatOrder.userRepository = userRepository;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(FormatOrder formatOrder) {
        // Writes happen in the order formats, size, user, and a provider that throws stops the
        // remaining writes.
        injectFormatsRepository(formatOrder, this.formatsRepositoryProvider.get());
        injectSizeRepository(formatOrder, this.sizeRepositoryProvider.get());
        injectUserRepository(formatOrder, this.userRepositoryProvider.get());
    }
}
