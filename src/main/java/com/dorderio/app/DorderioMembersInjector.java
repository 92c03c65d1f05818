/*
 * Fills nine injectable fields of the Dorderio application from Dagger providers. The providers
 * are captured once, by the constructor or the static create factory. Each run of injectMembers
 * calls get() on every provider again, so a call takes whatever instance each binding yields at
 * that moment. The static inject* methods set one field each from a ready value instead of a
 * provider. Every write is a direct field assignment, so the Dorderio fields must stay reachable
 * from this package.
 */
package com.dorderio.app;

import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.SizeRepository;
import com.dorderio.app.model.VersionedEndpointsRepository;
import com.dorderio.app.network.ConfigRepository;
import com.dorderio.app.network.PaymentRepository;
import com.dorderio.app.network.Repository;
import com.dorderio.app.network.UserRepository;

import app.dispatch.CoroutineDispatchers;

/**
 * The Named entry matches the qualifier carried by injectDispatchers, the only qualified field.
 */
@dagger.internal.QualifierMetadata("javax.inject.Named")
@dagger.internal.DaggerGenerated
public final class DorderioMembersInjector implements dagger.MembersInjector<Dorderio> {
    public final javax.inject.Provider<ConfigRepository> configRepositoryProvider;
    public final javax.inject.Provider<CoroutineDispatchers> dispatchersProvider;
    public final javax.inject.Provider<DesignRepository> designRepositoryProvider;
    /**
     * Feeds the field named injectedFormatsCache; no Dorderio field here is named after
     * FormatsRepository.
     */
    public final javax.inject.Provider<FormatsRepository> formatsRepositoryProvider;
    public final javax.inject.Provider<PaymentRepository> paymentRepositoryProvider;
    public final javax.inject.Provider<Repository> repositoryProvider;
    public final javax.inject.Provider<SizeRepository> sizeRepositoryProvider;
    public final javax.inject.Provider<UserRepository> userRepositoryProvider;
    public final javax.inject.Provider<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider;

    /**
     * The parameter order differs from the field declaration order, and create passes its
     * arguments through in this same order, so both signatures must change together when a field
     * is added.
     */
    public DorderioMembersInjector(javax.inject.Provider<Repository> repositoryProvider, javax.inject.Provider<ConfigRepository> configRepositoryProvider, javax.inject.Provider<UserRepository> userRepositoryProvider, javax.inject.Provider<FormatsRepository> formatsRepositoryProvider, javax.inject.Provider<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider, javax.inject.Provider<SizeRepository> sizeRepositoryProvider, javax.inject.Provider<DesignRepository> designRepositoryProvider, javax.inject.Provider<PaymentRepository> paymentRepositoryProvider, javax.inject.Provider<CoroutineDispatchers> dispatchersProvider) {
        this.repositoryProvider = repositoryProvider;
        this.configRepositoryProvider = configRepositoryProvider;
        this.userRepositoryProvider = userRepositoryProvider;
        this.formatsRepositoryProvider = formatsRepositoryProvider;
        this.versionedEndpointsRepositoryProvider = versionedEndpointsRepositoryProvider;
        this.sizeRepositoryProvider = sizeRepositoryProvider;
        this.designRepositoryProvider = designRepositoryProvider;
        this.paymentRepositoryProvider = paymentRepositoryProvider;
        this.dispatchersProvider = dispatchersProvider;
    }

    /**
     * Returns a new injector on each call; nothing is cached here.
     */
    public static dagger.MembersInjector<Dorderio> create(javax.inject.Provider<Repository> repositoryProvider, javax.inject.Provider<ConfigRepository> configRepositoryProvider, javax.inject.Provider<UserRepository> userRepositoryProvider, javax.inject.Provider<FormatsRepository> formatsRepositoryProvider, javax.inject.Provider<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider, javax.inject.Provider<SizeRepository> sizeRepositoryProvider, javax.inject.Provider<DesignRepository> designRepositoryProvider, javax.inject.Provider<PaymentRepository> paymentRepositoryProvider, javax.inject.Provider<CoroutineDispatchers> dispatchersProvider) {
        return new DorderioMembersInjector(repositoryProvider, configRepositoryProvider, userRepositoryProvider, formatsRepositoryProvider, versionedEndpointsRepositoryProvider, sizeRepositoryProvider, designRepositoryProvider, paymentRepositoryProvider, dispatchersProvider);
    }

    @dagger.internal.InjectedFieldSignature("com.dorderio.app.Dorderio.dispatchers")
    @javax.inject.Named("Dispatchers")
    public static void injectDispatchers(Dorderio dorderio, CoroutineDispatchers coroutineDispatchers) {
        dorderio.dispatchers = coroutineDispatchers;
    }

    @dagger.internal.InjectedFieldSignature("com.dorderio.app.Dorderio.injectedConfigRepository")
    public static void injectConfigRepository(Dorderio dorderio, ConfigRepository configRepository) {
        dorderio.injectedConfigRepository = configRepository;
    }

    @dagger.internal.InjectedFieldSignature("com.dorderio.app.Dorderio.injectedDesignRepository")
    public static void injectDesignRepository(Dorderio dorderio, DesignRepository designRepository) {
        dorderio.injectedDesignRepository = designRepository;
    }

    @dagger.internal.InjectedFieldSignature("com.dorderio.app.Dorderio.injectedFormatsCache")
    public static void injectFormatsCache(Dorderio dorderio, FormatsRepository formatsRepository) {
        dorderio.injectedFormatsCache = formatsRepository;
    }

    @dagger.internal.InjectedFieldSignature("com.dorderio.app.Dorderio.injectedPaymentRepository")
    public static void injectPaymentRepository(Dorderio dorderio, PaymentRepository paymentRepository) {
        dorderio.injectedPaymentRepository = paymentRepository;
    }

    @dagger.internal.InjectedFieldSignature("com.dorderio.app.Dorderio.injectedRepository")
    public static void injectRepository(Dorderio dorderio, Repository repository) {
        dorderio.injectedRepository = repository;
    }

    @dagger.internal.InjectedFieldSignature("com.dorderio.app.Dorderio.injectedSizeRepository")
    public static void injectSizeRepository(Dorderio dorderio, SizeRepository sizeRepository) {
        dorderio.injectedSizeRepository = sizeRepository;
    }

    @dagger.internal.InjectedFieldSignature("com.dorderio.app.Dorderio.injectedUserRepository")
    public static void injectUserRepository(Dorderio dorderio, UserRepository userRepository) {
        dorderio.injectedUserRepository = userRepository;
    }

    @dagger.internal.InjectedFieldSignature("com.dorderio.app.Dorderio.injectedVersionedEndpointsRepository")
    public static void injectVersionedEndpointsRepository(Dorderio dorderio, VersionedEndpointsRepository versionedEndpointsRepository) {
        dorderio.injectedVersionedEndpointsRepository = versionedEndpointsRepository;
    }

    /**
     * Assigns all nine fields in a fixed order, repository first and dispatchers last. If a
     * provider's get() throws, the exception leaves this method: fields assigned before it keep
     * their new values, and fields after it are not assigned.
     */
    @Override // dagger.MembersInjector
    public void injectMembers(Dorderio dorderio) {
        dorderio.injectedRepository = this.repositoryProvider.get();
        dorderio.injectedConfigRepository = this.configRepositoryProvider.get();
        dorderio.injectedUserRepository = this.userRepositoryProvider.get();
        // The FormatsRepository instance goes into the field named injectedFormatsCache.
        dorderio.injectedFormatsCache = this.formatsRepositoryProvider.get();
        dorderio.injectedVersionedEndpointsRepository = this.versionedEndpointsRepositoryProvider.get();
        dorderio.injectedSizeRepository = this.sizeRepositoryProvider.get();
        dorderio.injectedDesignRepository = this.designRepositoryProvider.get();
        dorderio.injectedPaymentRepository = this.paymentRepositoryProvider.get();
        dorderio.dispatchers = this.dispatchersProvider.get();
    }
}
