/*
 * Writes the two repository fields of a Formats fragment from the providers given at construction.
 * Dagger calls injectMembers, which pulls one value from each provider and stores it through the
 * static inject methods. Those static methods assign the field directly, so each can also set one
 * field on its own.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.FormatsRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

@DaggerGenerated
@QualifierMetadata
public final class FormatsMembersInjector implements dagger.MembersInjector<Formats> {
    public final javax.inject.Provider<DesignRepository> designRepositoryProvider;
    public final javax.inject.Provider<FormatsRepository> formatsRepositoryProvider;

    /**
     * The parameter order is formats first and design second, which differs from the field
     * declaration order; create takes and passes on the same order.
     */
    public FormatsMembersInjector(javax.inject.Provider<FormatsRepository> cVar, javax.inject.Provider<DesignRepository> cVar2) {
        this.formatsRepositoryProvider = cVar;
        this.designRepositoryProvider = cVar2;
    }

    public static dagger.MembersInjector<Formats> create(javax.inject.Provider<FormatsRepository> cVar, javax.inject.Provider<DesignRepository> cVar2) {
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
        injectFormatsRepository(formats, this.formatsRepositoryProvider.get());
        injectDesignRepository(formats, this.designRepositoryProvider.get());
    }
}
