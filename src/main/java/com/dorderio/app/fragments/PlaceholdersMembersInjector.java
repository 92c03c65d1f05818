package com.dorderio.app.fragments;

import com.dorderio.app.model.FormatsRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.e_2;
import dagger.internal.v_2;

import hb.c_2;

/**
 * Sets the formatsRepository field of Placeholders from a provider.
 */
@e_2
@v_2
public final class PlaceholdersMembersInjector implements m7.g_2<Placeholders> {
    public final c_2<FormatsRepository> formatsRepositoryProvider;

    public PlaceholdersMembersInjector(c_2<FormatsRepository> formatsRepositoryProvider) {
        this.formatsRepositoryProvider = formatsRepositoryProvider;
    }

    public static m7.g_2<Placeholders> create(c_2<FormatsRepository> formatsRepositoryProvider) {
        return new PlaceholdersMembersInjector(formatsRepositoryProvider);
    }

    /**
     * Writes the field directly, so the field must stay non-private and keep the name given in the
     * signature.
     */
    @InjectedFieldSignature("com.dorderio.app.fragments.Placeholders.formatsRepository")
    public static void injectFormatsRepository(Placeholders instance, FormatsRepository formatsRepository) {
        instance.formatsRepository = formatsRepository;
    }

    @Override
    public void injectMembers(Placeholders instance) {
        // Asks the provider for the repository on every injection instead of caching it in this
        // injector.
        injectFormatsRepository(instance, formatsRepositoryProvider.get());
    }
}
