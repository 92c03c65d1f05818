/*
 * Fills the four repository fields of a PageOrder fragment. Dagger builds it through create with
 * one provider per repository, then calls injectMembers, which asks each provider for a value and
 * writes it through the matching static inject method. The static methods assign the field
 * directly, so each can also set one field without touching the others.
 */
package com.dorderio.app.fragments.editor;

import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;
import com.dorderio.app.network.ConfigRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import dagger.MembersInjector;

@DaggerGenerated
@QualifierMetadata
public final class PageOrderMembersInjector implements MembersInjector<PageOrder> {
    public final javax.inject.Provider<ConfigRepository> configRepositoryProvider;
    public final javax.inject.Provider<DesignRepository> designRepositoryProvider;
    public final javax.inject.Provider<FormatsRepository> formatsRepositoryProvider;
    public final javax.inject.Provider<SizeRepository> sizeRepositoryProvider;

    /**
     * The parameter order is config, formats, size, design, which differs from the field
     * declaration order; create passes them on in this same order.
     */
    public PageOrderMembersInjector(javax.inject.Provider<ConfigRepository> cVar, javax.inject.Provider<FormatsRepository> cVar2, javax.inject.Provider<SizeRepository> cVar3, javax.inject.Provider<DesignRepository> cVar4) {
        this.configRepositoryProvider = cVar;
        this.formatsRepositoryProvider = cVar2;
        this.sizeRepositoryProvider = cVar3;
        this.designRepositoryProvider = cVar4;
    }

    public static MembersInjector<PageOrder> create(javax.inject.Provider<ConfigRepository> cVar, javax.inject.Provider<FormatsRepository> cVar2, javax.inject.Provider<SizeRepository> cVar3, javax.inject.Provider<DesignRepository> cVar4) {
        return new PageOrderMembersInjector(cVar, cVar2, cVar3, cVar4);
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.editor.PageOrder.configRepository")
    public static void injectConfigRepository(PageOrder pageOrder, ConfigRepository configRepository) {
        pageOrder.configRepository = configRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.editor.PageOrder.designRepository")
    public static void injectDesignRepository(PageOrder pageOrder, DesignRepository designRepository) {
        pageOrder.designRepository = designRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.editor.PageOrder.formatsRepository")
    public static void injectFormatsRepository(PageOrder pageOrder, FormatsRepository formatsRepository) {
        pageOrder.formatsRepository = formatsRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.editor.PageOrder.sizeRepository")
    public static void injectSizeRepository(PageOrder pageOrder, SizeRepository sizeRepository) {
        pageOrder.sizeRepository = sizeRepository;
    }

    @Override
    public void injectMembers(PageOrder pageOrder) {
        injectConfigRepository(pageOrder, this.configRepositoryProvider.get());
        injectFormatsRepository(pageOrder, this.formatsRepositoryProvider.get());
        injectSizeRepository(pageOrder, this.sizeRepositoryProvider.get());
        injectDesignRepository(pageOrder, this.designRepositoryProvider.get());
    }
}
