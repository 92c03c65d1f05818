package com.dorderio.app.fragments.create;

import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.SizeRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.e_2;

import inject.ValueProvider;

import injection.MemberInjector;

@e_2
@dagger.internal.v_2
public final class LogoOptionsMembersInjectorFactory implements MemberInjector<LogoOptions> {
    public final ValueProvider<DesignRepository> designRepositoryProvider;
    public final ValueProvider<SizeRepository> sizeRepositoryProvider;

    /**
     * Parameter order is size first and design second; create() passes them through in the same
     * order, so callers must not swap them.
     */
    public LogoOptionsMembersInjectorFactory(ValueProvider<SizeRepository> sizeRepositoryProvider, ValueProvider<DesignRepository> designRepositoryProvider) {
        this.sizeRepositoryProvider = sizeRepositoryProvider;
        this.designRepositoryProvider = designRepositoryProvider;
    }

    public static MemberInjector<LogoOptions> create(ValueProvider<SizeRepository> sizeRepositoryProvider, ValueProvider<DesignRepository> designRepositoryProvider) {
        return new LogoOptionsMembersInjectorFactory(sizeRepositoryProvider, designRepositoryProvider);
    }

    /**
     * Writes the field directly, so it must stay non-private and keep this name in LogoOptions.
     */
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
        // Each provider is queried on every injectMembers call. Size is set before design, so any
        // side effects in the providers happen in that order.
        injectSizeRepository(instance, this.sizeRepositoryProvider.get());
        injectDesignRepository(instance, this.designRepositoryProvider.get());
    }
}
