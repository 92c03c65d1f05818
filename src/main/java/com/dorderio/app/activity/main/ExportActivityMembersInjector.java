/*
 * Fills the formatsRepo, repository and sizeRepository fields of an ExportActivity. The three
 * providers are held from construction, and injectMembers asks each for a value and hands it to
 * the matching static setter, in the order formats, repository, size. Each static setter assigns
 * one field and can be called on its own with a value already in hand. The fields are written
 * directly, so they must stay visible to this package.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;
import com.dorderio.app.network.Repository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import dagger.MembersInjector;

@DaggerGenerated
@QualifierMetadata
public final class ExportActivityMembersInjector implements MembersInjector<ExportActivity> {
    /**
     * Queried once per injectMembers call; whether that yields a fresh or a shared instance
     * depends on the provider.
     */
    public final Provider<FormatsRepository> formatsRepositoryProvider;

    public final Provider<Repository> repositoryProvider;

    public final Provider<SizeRepository> sizeRepositoryProvider;

    public ExportActivityMembersInjector(Provider<FormatsRepository> formatsRepositoryProvider, Provider<Repository> repositoryProvider, Provider<SizeRepository> sizeRepositoryProvider) {
        this.formatsRepositoryProvider = formatsRepositoryProvider;
        this.repositoryProvider = repositoryProvider;
        this.sizeRepositoryProvider = sizeRepositoryProvider;
    }

    /**
     * A static factory with the same effect as calling the constructor.
     */
    public static MembersInjector<ExportActivity> create(Provider<FormatsRepository> formatsRepositoryProvider, Provider<Repository> repositoryProvider, Provider<SizeRepository> sizeRepositoryProvider) {
        return new ExportActivityMembersInjector(formatsRepositoryProvider, repositoryProvider, sizeRepositoryProvider);
    }

    /**
     * The annotation string names the target field and must be kept matching it if the field is
     * renamed.
     */
    @InjectedFieldSignature("com.dorderio.app.activity.main.ExportActivity.formatsRepo")
    public static void injectFormatsRepo(ExportActivity instance, FormatsRepository formatsRepository) {
        instance.formatsRepo = formatsRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.activity.main.ExportActivity.repository")
    public static void injectRepository(ExportActivity instance, Repository repository) {
        instance.repository = repository;
    }

    @InjectedFieldSignature("com.dorderio.app.activity.main.ExportActivity.sizeRepository")
    public static void injectSizeRepository(ExportActivity instance, SizeRepository sizeRepository) {
        instance.sizeRepository = sizeRepository;
    }

    @Override
    public void injectMembers(ExportActivity instance) {
        injectFormatsRepo(instance, this.formatsRepositoryProvider.get());
        injectRepository(instance, this.repositoryProvider.get());
        injectSizeRepository(instance, this.sizeRepositoryProvider.get());
    }
}
