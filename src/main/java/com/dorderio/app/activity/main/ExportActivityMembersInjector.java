package com.dorderio.app.activity.main;

import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;
import com.dorderio.app.network.Repository;

import dagger.internal.InjectedFieldSignature;
import dagger.internal.e_2;
import dagger.internal.v_2;

import hb.c_2;

import m7.g_2;

@e_2
@v_2
public final class ExportActivityMembersInjector implements g_2<ExportActivity> {
    /**
     * Each provider is read again on every injectMembers call, not stored once at construction.
     */
    public final c_2<FormatsRepository> formatsRepositoryProvider;

    public final c_2<Repository> repositoryProvider;

    public final c_2<SizeRepository> sizeRepositoryProvider;

    public ExportActivityMembersInjector(c_2<FormatsRepository> formatsRepositoryProvider, c_2<Repository> repositoryProvider, c_2<SizeRepository> sizeRepositoryProvider) {
        this.formatsRepositoryProvider = formatsRepositoryProvider;
        this.repositoryProvider = repositoryProvider;
        this.sizeRepositoryProvider = sizeRepositoryProvider;
    }

    public static g_2<ExportActivity> create(c_2<FormatsRepository> formatsRepositoryProvider, c_2<Repository> repositoryProvider, c_2<SizeRepository> sizeRepositoryProvider) {
        return new ExportActivityMembersInjector(formatsRepositoryProvider, repositoryProvider, sizeRepositoryProvider);
    }

    /**
     * Writes the field directly, so ExportActivity.formatsRepo must stay non-private.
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

    /**
     * Fields are set in fixed order; if a provider throws, the fields set before it stay assigned.
     */
    @Override
    public void injectMembers(ExportActivity instance) {
        injectFormatsRepo(instance, this.formatsRepositoryProvider.get());
        injectRepository(instance, this.repositoryProvider.get());
        injectSizeRepository(instance, this.sizeRepositoryProvider.get());
    }
}
