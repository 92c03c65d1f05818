/*
 * A Dagger members injector that fills the sizeRepository and designRepository fields of
 * LogoOptions from two providers. create() builds it with the size provider first. Each
 * injectMembers call pulls a fresh value from each provider and assigns it through the static
 * inject methods, which can also be called on their own.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.SizeRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.DaggerGenerated;

import dagger.internal.Provider;

import dagger.MembersInjector;

@DaggerGenerated
@dagger.internal.QualifierMetadata
public final class LogoOptionsMembersInjectorFactory implements MembersInjector<LogoOptions> {
    public final Provider<DesignRepository> designRepositoryProvider;
    public final Provider<SizeRepository> sizeRepositoryProvider;

    /**
     * Parameters come in size-then-design order, the reverse of the field declarations; the
     * differing Provider types make a swapped call fail to compile.
     */
    public LogoOptionsMembersInjectorFactory(Provider<SizeRepository> sizeRepositoryProvider, Provider<DesignRepository> designRepositoryProvider) {
        this.sizeRepositoryProvider = sizeRepositoryProvider;
        this.designRepositoryProvider = designRepositoryProvider;
    }

    public static MembersInjector<LogoOptions> create(Provider<SizeRepository> sizeRepositoryProvider, Provider<DesignRepository> designRepositoryProvider) {
        return new LogoOptionsMembersInjectorFactory(sizeRepositoryProvider, designRepositoryProvider);
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.LogoOptions.designRepository")
    public static void injectDesignRepository(LogoOptions instance, DesignRepository designRepository) {
        instance.designRepository = designRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.LogoOptions.sizeRepository")
    public static void injectSizeRepository(LogoOptions instance, SizeRepository sizeRepository) {
        instance.sizeRepository = sizeRepository;
    }

    @Override
    public void injectMembers(LogoOptions instance) {
        // Each get() call asks its provider again, so whether a repository is shared depends on
        // the provider's scoping, not on this class.
        injectSizeRepository(instance, this.sizeRepositoryProvider.get());
        injectDesignRepository(instance, this.designRepositoryProvider.get());
    }
}
