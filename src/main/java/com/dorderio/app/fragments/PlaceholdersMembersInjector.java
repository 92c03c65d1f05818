/*
 * Dagger members injector for Placeholders: it holds a FormatsRepository provider and, on
 * injectMembers, takes one instance from that provider and writes it into the fragment's
 * formatsRepository field.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.model.FormatsRepository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
public final class PlaceholdersMembersInjector implements dagger.MembersInjector<Placeholders> {
    public final Provider<FormatsRepository> formatsRepositoryProvider;

    public PlaceholdersMembersInjector(Provider<FormatsRepository> formatsRepositoryProvider) {
        this.formatsRepositoryProvider = formatsRepositoryProvider;
    }

    public static dagger.MembersInjector<Placeholders> create(Provider<FormatsRepository> formatsRepositoryProvider) {
        return new PlaceholdersMembersInjector(formatsRepositoryProvider);
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.Placeholders.formatsRepository")
    public static void injectFormatsRepository(Placeholders instance, FormatsRepository formatsRepository) {
        instance.formatsRepository = formatsRepository;
    }

    @Override
    public void injectMembers(Placeholders instance) {
        // The provider's get runs on every injectMembers call, so whether fragments share a
        // repository depends on how that provider is bound.
        injectFormatsRepository(instance, formatsRepositoryProvider.get());
    }
}
