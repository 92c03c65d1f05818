package com.dorderio.app.fragments.create;

import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.FormatsRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

/**
 * Sets the two repository fields on Formats. Every field is set from its provider on every
 * injectMembers call.
 */
@DaggerGenerated
@QualifierMetadata
public final class FormatsMembersInjector implements m7.g_2<Formats> {
    public final hb.c_2<DesignRepository> designRepositoryProvider;
    public final hb.c_2<FormatsRepository> formatsRepositoryProvider;

    /**
     * Constructor order is formats first, then design, which differs from the field declaration
     * order. Callers must pass the providers in this order.
     */
    public FormatsMembersInjector(hb.c_2<FormatsRepository> cVar, hb.c_2<DesignRepository> cVar2) {
        this.formatsRepositoryProvider = cVar;
        this.designRepositoryProvider = cVar2;
    }

    public static m7.g_2<Formats> create(hb.c_2<FormatsRepository> cVar, hb.c_2<DesignRepository> cVar2) {
        return new FormatsMembersInjector(cVar, cVar2);
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.Formats.designRepository")
    public static void injectDesignRepository(Formats formats, DesignRepository designRepository) {
        formats.designRepository = designRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.Formats.formatsRepository")
    public static void injectFormatsRepository(Formats formats, FormatsRepository formatsRepository) {
        formats.formatsRepository = formatsRepository;
    }

    @Override
    public void injectMembers(Formats formats) {
        // Each get() may yield a fresh or a scoped instance depending on the binding; this class
        // does not cache.
        injectFormatsRepository(formats, this.formatsRepositoryProvider.get());
        injectDesignRepository(formats, this.designRepositoryProvider.get());
    }
}
