/*
 * Dagger members injector for ImageViewer that holds providers for the size and design
 * repositories. injectMembers asks each provider for a value and assigns it to the fragment's
 * matching field. The static inject methods set one field each, and create only wraps the two
 * providers in a new injector.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.SizeRepository;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
public final class ImageViewer_MembersInjector implements MembersInjector<ImageViewer> {
    public final Provider<DesignRepository> designRepositoryProvider;
    public final Provider<SizeRepository> sizeRepositoryProvider;

    /**
     * Parameter order is size then design, which differs from the field declaration order, so
     * callers must pass them in this order.
     */
    public ImageViewer_MembersInjector(Provider<SizeRepository> provider, Provider<DesignRepository> provider2) {
        this.sizeRepositoryProvider = provider;
        this.designRepositoryProvider = provider2;
    }

    public static MembersInjector<ImageViewer> create(Provider<SizeRepository> provider, Provider<DesignRepository> provider2) {
        return new ImageViewer_MembersInjector(provider, provider2);
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.ImageViewer.designRepository")
    public static void injectDesignRepository(ImageViewer imageViewer, DesignRepository designRepository) {
        imageViewer.designRepository = designRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.ImageViewer.sizeRepository")
    public static void injectSizeRepository(ImageViewer imageViewer, SizeRepository sizeRepository) {
        imageViewer.sizeRepository = sizeRepository;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(ImageViewer imageViewer) {
        // The size repository is assigned before the design repository; if the size provider
        // throws, neither field is set.
        injectSizeRepository(imageViewer, this.sizeRepositoryProvider.get());
        injectDesignRepository(imageViewer, this.designRepositoryProvider.get());
    }
}
