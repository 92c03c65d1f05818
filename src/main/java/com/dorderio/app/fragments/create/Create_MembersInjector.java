/*
 * Dagger members injector for the Create fragment. It holds one Provider per dependency, and when
 * injectMembers runs it asks each provider for a value and writes that value into the matching
 * field of the fragment. Each static inject method sets a single field and can be called on its
 * own, while create only wraps the five providers in a new injector. The app scope is a
 * CoroutineScope bound under the name ApplicationScope, so only a binding with that qualifier
 * satisfies it.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;
import com.dorderio.app.network.Repository;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Named;
import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

@DaggerGenerated
@QualifierMetadata({"javax.inject.Named"})
public final class Create_MembersInjector implements MembersInjector<Create> {
    public final Provider<CoroutineScope> appScopeProvider;
    public final Provider<DesignRepository> designRepositoryProvider;
    public final Provider<FormatsRepository> formatsRepositoryProvider;
    public final Provider<Repository> repositoryProvider;
    public final Provider<SizeRepository> sizeRepositoryProvider;

    // Providers arrive in the order size, repository, design, formats, app scope, which does not
    // match the field declaration order, so callers must pass them positionally in this order.
    public Create_MembersInjector(Provider<SizeRepository> provider, Provider<Repository> provider2, Provider<DesignRepository> provider3, Provider<FormatsRepository> provider4, Provider<CoroutineScope> provider5) {
        this.sizeRepositoryProvider = provider;
        this.repositoryProvider = provider2;
        this.designRepositoryProvider = provider3;
        this.formatsRepositoryProvider = provider4;
        this.appScopeProvider = provider5;
    }

    public static MembersInjector<Create> create(Provider<SizeRepository> provider, Provider<Repository> provider2, Provider<DesignRepository> provider3, Provider<FormatsRepository> provider4, Provider<CoroutineScope> provider5) {
        return new Create_MembersInjector(provider, provider2, provider3, provider4, provider5);
    }

    // The Named qualifier records which CoroutineScope binding supplies this field; an unqualified
    // CoroutineScope binding would not be used here.
    @Named("ApplicationScope")
    @InjectedFieldSignature("com.dorderio.app.fragments.create.Create.appScope")
    public static void injectAppScope(Create create, CoroutineScope coroutineScope) {
        create.appScope = coroutineScope;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.Create.designRepository")
    public static void injectDesignRepository(Create create, DesignRepository designRepository) {
        create.designRepository = designRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.Create.formatsRepository")
    public static void injectFormatsRepository(Create create, FormatsRepository formatsRepository) {
        create.formatsRepository = formatsRepository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.Create.repository")
    public static void injectRepository(Create create, Repository repository) {
        create.repository = repository;
    }

    @InjectedFieldSignature("com.dorderio.app.fragments.create.Create.sizeRepository")
    public static void injectSizeRepository(Create create, SizeRepository sizeRepository) {
        create.sizeRepository = sizeRepository;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(Create create) {
        // Fields are set in the order size, repository, design, formats, app scope, and each get
        // call comes just before its write, so a provider that throws leaves the later fields
        // unset.
        injectSizeRepository(create, this.sizeRepositoryProvider.get());
        injectRepository(create, this.repositoryProvider.get());
        injectDesignRepository(create, this.designRepositoryProvider.get());
        injectFormatsRepository(create, this.formatsRepositoryProvider.get());
        injectAppScope(create, this.appScopeProvider.get());
    }
}
