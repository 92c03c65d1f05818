/*
 * Dagger members injector for OnlinePhotoPicker. It keeps providers for the size and design
 * repositories, a search options use case typed to Media, and a licenses use case, and
 * injectMembers takes one value from each and writes it to the matching fragment field. Each
 * static inject method sets one field and may be called independently, while create only bundles
 * the four providers into a new injector.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.domain.GetUpdatedLicensesUseCase;
import com.dorderio.app.domain.SearchOptionsUseCase;
import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.Media;
import com.dorderio.app.model.SizeRepository;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
public final class OnlinePhotoPicker_MembersInjector implements MembersInjector<OnlinePhotoPicker> {
    public final Provider<DesignRepository> designRepositoryProvider;
    /**
     * Because this is typed to Media, only a SearchOptionsUseCase binding for Media satisfies this
     * dependency.
     */
    public final Provider<SearchOptionsUseCase<Media>> searchOptionsUseCaseProvider;
    public final Provider<SizeRepository> sizeRepositoryProvider;
    public final Provider<GetUpdatedLicensesUseCase> updatedLicensesUseCaseProvider;

    /**
     * Parameters run size, design, search options, licenses, which differs from the field
     * declaration order, so callers must follow the parameter order.
     */
    public OnlinePhotoPicker_MembersInjector(Provider<SizeRepository> provider, Provider<DesignRepository> provider2, Provider<SearchOptionsUseCase<Media>> provider3, Provider<GetUpdatedLicensesUseCase> provider4) {
        this.sizeRepositoryProvider = provider;
        this.designRepositoryProvider = provider2;
        this.searchOptionsUseCaseProvider = provider3;
        this.updatedLicensesUseCaseProvider = provider4;
    }

    public static MembersInjector<OnlinePhotoPicker> create(Provider<SizeRepository> provider, Provider<DesignRepository> provider2, Provider<SearchOptionsUseCase<Media>> provider3, Provider<GetUpdatedLicensesUseCase> provider4) {
        return new OnlinePhotoPicker_MembersInjector(provider, provider2, provider3, provider4);
    }

    /**
     * The static setters appear in a different order from their calls in injectMembers; the write
     * order that takes effect is the one in injectMembers.
     */
    @InjectedFieldSignature("com.dorderio.app.fragments.create.OnlinePhotoPicker.designRepository")
    public static void injectDesignRepository(OnlinePhotoPicker onlinePhotoPicker, DesignRepository designRepository) {
        onlinePhotoPicker.designRepository = designRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.OnlinePhotoPicker.updatedLicensesUseCase")
    public static void injectUpdatedLicensesUseCase(OnlinePhotoPicker onlinePhotoPicker, GetUpdatedLicensesUseCase getUpdatedLicensesUseCase) {
        onlinePhotoPicker.updatedLicensesUseCase = getUpdatedLicensesUseCase;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.OnlinePhotoPicker.searchOptionsUseCase")
    public static void injectSearchOptionsUseCase(OnlinePhotoPicker onlinePhotoPicker, SearchOptionsUseCase<Media> searchOptionsUseCase) {
        onlinePhotoPicker.searchOptionsUseCase = searchOptionsUseCase;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.OnlinePhotoPicker.sizeRepository")
    public static void injectSizeRepository(OnlinePhotoPicker onlinePhotoPicker, SizeRepository sizeRepository) {
        onlinePhotoPicker.sizeRepository = sizeRepository;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(OnlinePhotoPicker onlinePhotoPicker) {
        // Fields are filled in the order size, design, search options, licenses, and because each
        // get call precedes its write, a provider that throws leaves the later fields unset.
        injectSizeRepository(onlinePhotoPicker, this.sizeRepositoryProvider.get());
        injectDesignRepository(onlinePhotoPicker, this.designRepositoryProvider.get());
        injectSearchOptionsUseCase(onlinePhotoPicker, this.searchOptionsUseCaseProvider.get());
        injectUpdatedLicensesUseCase(onlinePhotoPicker, this.updatedLicensesUseCaseProvider.get());
    }
}
