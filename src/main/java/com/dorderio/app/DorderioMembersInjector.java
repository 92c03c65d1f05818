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

@dagger.internal.v_2("javax.inject.Named")
@dagger.internal.e_2
public final class DorderioMembersInjector implements m7.g_2<Dorderio> {
    public final hb.c_2<ConfigRepository> configRepositoryProvider;
    public final hb.c_2<CoroutineDispatchers> dispatchersProvider;
    public final hb.c_2<DesignRepository> designRepositoryProvider;
    public final hb.c_2<FormatsRepository> formatsRepositoryProvider;
    public final hb.c_2<PaymentRepository> paymentRepositoryProvider;
    public final hb.c_2<Repository> repositoryProvider;
    public final hb.c_2<SizeRepository> sizeRepositoryProvider;
    public final hb.c_2<UserRepository> userRepositoryProvider;
    public final hb.c_2<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider;

    /**
     * The parameter order differs from the field order; create and every caller must pass the
     * providers in this exact order.
     */
    public DorderioMembersInjector(hb.c_2<Repository> repositoryProvider, hb.c_2<ConfigRepository> configRepositoryProvider, hb.c_2<UserRepository> userRepositoryProvider, hb.c_2<FormatsRepository> formatsRepositoryProvider, hb.c_2<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider, hb.c_2<SizeRepository> sizeRepositoryProvider, hb.c_2<DesignRepository> designRepositoryProvider, hb.c_2<PaymentRepository> paymentRepositoryProvider, hb.c_2<CoroutineDispatchers> dispatchersProvider) {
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

    public static m7.g_2<Dorderio> create(hb.c_2<Repository> repositoryProvider, hb.c_2<ConfigRepository> configRepositoryProvider, hb.c_2<UserRepository> userRepositoryProvider, hb.c_2<FormatsRepository> formatsRepositoryProvider, hb.c_2<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider, hb.c_2<SizeRepository> sizeRepositoryProvider, hb.c_2<DesignRepository> designRepositoryProvider, hb.c_2<PaymentRepository> paymentRepositoryProvider, hb.c_2<CoroutineDispatchers> dispatchersProvider) {
        return new DorderioMembersInjector(repositoryProvider, configRepositoryProvider, userRepositoryProvider, formatsRepositoryProvider, versionedEndpointsRepositoryProvider, sizeRepositoryProvider, designRepositoryProvider, paymentRepositoryProvider, dispatchersProvider);
    }

    /**
     * Only this field carries the Dispatchers name, so the binding it receives must use the same
     * qualifier.
     */
    @dagger.internal.k_2("com.dorderio.app.Dorderio.dispatchers")
    @hb.b_2("Dispatchers")
    public static void injectDispatchers(Dorderio dorderio, CoroutineDispatchers coroutineDispatchers) {
        dorderio.dispatchers = coroutineDispatchers;
    }

    @dagger.internal.k_2("com.dorderio.app.Dorderio.injectedConfigRepository")
    public static void injectConfigRepository(Dorderio dorderio, ConfigRepository configRepository) {
        dorderio.injectedConfigRepository = configRepository;
    }

    @dagger.internal.k_2("com.dorderio.app.Dorderio.injectedDesignRepository")
    public static void injectDesignRepository(Dorderio dorderio, DesignRepository designRepository) {
        dorderio.injectedDesignRepository = designRepository;
    }

    @dagger.internal.k_2("com.dorderio.app.Dorderio.injectedFormatsCache")
    public static void injectFormatsCache(Dorderio dorderio, FormatsRepository formatsRepository) {
        dorderio.injectedFormatsCache = formatsRepository;
    }

    @dagger.internal.k_2("com.dorderio.app.Dorderio.injectedPaymentRepository")
    public static void injectPaymentRepository(Dorderio dorderio, PaymentRepository paymentRepository) {
        dorderio.injectedPaymentRepository = paymentRepository;
    }

    @dagger.internal.k_2("com.dorderio.app.Dorderio.injectedRepository")
    public static void injectRepository(Dorderio dorderio, Repository repository) {
        dorderio.injectedRepository = repository;
    }

    @dagger.internal.k_2("com.dorderio.app.Dorderio.injectedSizeRepository")
    public static void injectSizeRepository(Dorderio dorderio, SizeRepository sizeRepository) {
        dorderio.injectedSizeRepository = sizeRepository;
    }

    @dagger.internal.k_2("com.dorderio.app.Dorderio.injectedUserRepository")
    public static void injectUserRepository(Dorderio dorderio, UserRepository userRepository) {
        dorderio.injectedUserRepository = userRepository;
    }

    @dagger.internal.k_2("com.dorderio.app.Dorderio.injectedVersionedEndpointsRepository")
    public static void injectVersionedEndpointsRepository(Dorderio dorderio, VersionedEndpointsRepository versionedEndpointsRepository) {
        dorderio.injectedVersionedEndpointsRepository = versionedEndpointsRepository;
    }

    /**
     * Each get() is called once per injection, in this fixed order. A provider that fails stops
     * injection, leaving the fields after it unset.
     */
    @Override // m7.g_2
    public void injectMembers(Dorderio dorderio) {
        dorderio.injectedRepository = this.repositoryProvider.get();
        dorderio.injectedConfigRepository = this.configRepositoryProvider.get();
        dorderio.injectedUserRepository = this.userRepositoryProvider.get();
        dorderio.injectedFormatsCache = this.formatsRepositoryProvider.get();
        dorderio.injectedVersionedEndpointsRepository = this.versionedEndpointsRepositoryProvider.get();
        dorderio.injectedSizeRepository = this.sizeRepositoryProvider.get();
        dorderio.injectedDesignRepository = this.designRepositoryProvider.get();
        dorderio.injectedPaymentRepository = this.paymentRepositoryProvider.get();
        dorderio.dispatchers = this.dispatchersProvider.get();
    }
}
