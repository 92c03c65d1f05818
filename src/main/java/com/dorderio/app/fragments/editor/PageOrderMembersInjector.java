package com.dorderio.app.fragments.editor;

import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;
import com.dorderio.app.network.ConfigRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import m7.g_2;

/**
 * Injects the four repository fields of PageOrder.
 */
@DaggerGenerated
@QualifierMetadata
public final class PageOrderMembersInjector implements g_2<PageOrder> {
    public final hb.c_2<ConfigRepository> configRepositoryProvider;
    public final hb.c_2<DesignRepository> designRepositoryProvider;
    public final hb.c_2<FormatsRepository> formatsRepositoryProvider;
    public final hb.c_2<SizeRepository> sizeRepositoryProvider;

    /**
     * The parameter order is config, formats, size, design, and create and injectMembers follow
     * that order.
     */
    public PageOrderMembersInjector(hb.c_2<ConfigRepository> cVar, hb.c_2<FormatsRepository> cVar2, hb.c_2<SizeRepository> cVar3, hb.c_2<DesignRepository> cVar4) {
        this.configRepositoryProvider = cVar;
        this.formatsRepositoryProvider = cVar2;
        this.sizeRepositoryProvider = cVar3;
        this.designRepositoryProvider = cVar4;
    }

    public static g_2<PageOrder> create(hb.c_2<ConfigRepository> cVar, hb.c_2<FormatsRepository> cVar2, hb.c_2<SizeRepository> cVar3, hb.c_2<DesignRepository> cVar4) {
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
        // The order of injection matters only if PageOrder's setters have side effects; these are
        // plain field writes.
        injectConfigRepository(pageOrder, this.configRepositoryProvider.get());
        injectFormatsRepository(pageOrder, this.formatsRepositoryProvider.get());
        injectSizeRepository(pageOrder, this.sizeRepositoryProvider.get());
        injectDesignRepository(pageOrder, this.designRepositoryProvider.get());
    }
}
