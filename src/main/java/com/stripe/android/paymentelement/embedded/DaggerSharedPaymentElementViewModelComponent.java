/*
 * Builds, with Dagger, the object graph behind the shared payment element view model that the
 * embedded payment element uses. A caller sets a saved-state handle and a context on the builder,
 * and optionally a status bar color, then calls build(). The component constructor wires every
 * provider in three ordered passes, and getViewModel() resolves the graph lazily on its first
 * call. Providers wrapped with DoubleCheck give one instance per component, so the selection
 * holder, customer state holder, Link store and Link coordinator are shared by everything that
 * injects them. Two Link subcomponents are created on demand by builders that keep a reference to
 * the parent component and reuse its logger, analytics executor, error reporter and API repository
 * providers.
 */
package com.stripe.android.paymentelement.embedded;

import android.content.Context;
import android.content.res.Resources;

import androidx.lifecycle.SavedStateHandle;

import com.stripe.android.PaymentConfiguration;
import com.stripe.android.cards.DefaultCardAccountRangeRepositoryFactory;
import com.stripe.android.cards.DefaultCardAccountRangeRepositoryFactory_Factory;
import com.stripe.android.core.Logger;
import com.stripe.android.core.injection.CoreCommonModule;
import com.stripe.android.core.injection.CoreCommonModule_ProvideLocaleFactory;
import com.stripe.android.core.injection.CoreCommonModule_ProvideLoggerFactory;
import com.stripe.android.core.networking.AnalyticsRequestFactory;
import com.stripe.android.core.networking.DefaultAnalyticsRequestExecutor;
import com.stripe.android.core.networking.DefaultAnalyticsRequestExecutor_Factory;
import com.stripe.android.core.utils.RealUserFacingLogger;
import com.stripe.android.core.utils.RealUserFacingLogger_Factory;
import com.stripe.android.googlepaylauncher.GooglePayEnvironment;
import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher_Factory;
import com.stripe.android.googlepaylauncher.GooglePayRepository;
import com.stripe.android.googlepaylauncher.injection.GooglePayLauncherModule;
import com.stripe.android.googlepaylauncher.injection.GooglePayLauncherModule_ProvideGooglePayRepositoryFactoryFactory;
import com.stripe.android.googlepaylauncher.injection.GooglePayPaymentMethodLauncherFactory;
import com.stripe.android.googlepaylauncher.injection.GooglePayPaymentMethodLauncherFactory_Impl;
import com.stripe.android.link.LinkActivityContract;
import com.stripe.android.link.LinkActivityContract_Factory;
import com.stripe.android.link.LinkConfiguration;
import com.stripe.android.link.LinkPaymentLauncher;
import com.stripe.android.link.LinkPaymentLauncher_Factory;
import com.stripe.android.link.NativeLinkActivityContract_Factory;
import com.stripe.android.link.RealLinkConfigurationCoordinator;
import com.stripe.android.link.RealLinkConfigurationCoordinator_Factory;
import com.stripe.android.link.WebLinkActivityContract;
import com.stripe.android.link.WebLinkActivityContract_Factory;
import com.stripe.android.link.account.DefaultLinkAccountManager;
import com.stripe.android.link.account.DefaultLinkAccountManager_Factory;
import com.stripe.android.link.account.LinkAccountManager;
import com.stripe.android.link.account.LinkStore;
import com.stripe.android.link.account.LinkStore_Factory;
import com.stripe.android.link.analytics.DefaultLinkAnalyticsHelper;
import com.stripe.android.link.analytics.DefaultLinkAnalyticsHelper_Factory;
import com.stripe.android.link.analytics.DefaultLinkEventsReporter;
import com.stripe.android.link.analytics.DefaultLinkEventsReporter_Factory;
import com.stripe.android.link.analytics.LinkAnalyticsHelper;
import com.stripe.android.link.analytics.LinkEventsReporter;
import com.stripe.android.link.gate.DefaultLinkGate_Factory_Factory;
import com.stripe.android.link.injection.LinkAnalyticsComponent;
import com.stripe.android.link.injection.LinkComponent;
import com.stripe.android.link.injection.LinkInlineSignupAssistedViewModelFactory;
import com.stripe.android.link.injection.LinkInlineSignupAssistedViewModelFactory_Impl;
import com.stripe.android.link.injection.LinkModule_Companion_ProvideConsumersApiServiceFactory;
import com.stripe.android.link.repositories.LinkApiRepository;
import com.stripe.android.link.repositories.LinkApiRepository_Factory;
import com.stripe.android.link.repositories.LinkRepository;
import com.stripe.android.link.ui.inline.InlineSignupViewModel_Factory;
import com.stripe.android.lpmfoundations.luxe.LpmRepository_Factory;
import com.stripe.android.networking.PaymentAnalyticsRequestFactory;
import com.stripe.android.networking.PaymentAnalyticsRequestFactory_Factory;
import com.stripe.android.networking.StripeApiRepository;
import com.stripe.android.networking.StripeApiRepository_Factory;
import com.stripe.android.paymentelement.confirmation.ConfirmationDefinition;
import com.stripe.android.paymentelement.confirmation.ConfirmationRegistry;
import com.stripe.android.paymentelement.confirmation.DefaultConfirmationHandler;
import com.stripe.android.paymentelement.confirmation.DefaultConfirmationHandler_Factory_Factory;
import com.stripe.android.paymentelement.confirmation.bacs.BacsConfirmationModule;
import com.stripe.android.paymentelement.confirmation.bacs.BacsConfirmationModule_ProvidesBacsConfirmationDefinitionFactory;
import com.stripe.android.paymentelement.confirmation.bacs.BacsConfirmationModule_ProvidesBacsMandateConfirmationLauncherFactoryFactory;
import com.stripe.android.paymentelement.confirmation.cvc.CvcRecollectionConfirmationModule;
import com.stripe.android.paymentelement.confirmation.cvc.CvcRecollectionConfirmationModule_ProvideCvcRecollectionHandlerFactory;
import com.stripe.android.paymentelement.confirmation.cvc.CvcRecollectionConfirmationModule_ProvideCvcRecollectionLauncherFactoryFactory;
import com.stripe.android.paymentelement.confirmation.cvc.CvcRecollectionConfirmationModule_ProvidesCvcConfirmationDefinitionFactory;
import com.stripe.android.paymentelement.confirmation.epms.ExternalPaymentMethodConfirmationModule;
import com.stripe.android.paymentelement.confirmation.epms.ExternalPaymentMethodConfirmationModule_ProvidesExternalPaymentMethodConfirmationDefinitionFactory;
import com.stripe.android.paymentelement.confirmation.gpay.GooglePayConfirmationModule;
import com.stripe.android.paymentelement.confirmation.gpay.GooglePayConfirmationModule_ProvidesGooglePayConfirmationDefinitionFactory;
import com.stripe.android.paymentelement.confirmation.injection.ConfirmationHandlerModule_Companion_ProvidesConfirmationRegistryFactory;
import com.stripe.android.paymentelement.confirmation.intent.DefaultIntentConfirmationInterceptor;
import com.stripe.android.paymentelement.confirmation.intent.DefaultIntentConfirmationInterceptor_Factory;
import com.stripe.android.paymentelement.confirmation.intent.IntentConfirmationModule_Companion_ProvidesIntentConfirmationDefinitionFactory;
import com.stripe.android.paymentelement.confirmation.link.LinkConfirmationModule_ProvidesLinkConfirmationDefinitionFactory;
import com.stripe.android.paymentelement.confirmation.linkinline.LinkInlineSignupConfirmationModule_ProvidesLinkConfirmationDefinitionFactory;
import com.stripe.android.payments.core.analytics.RealErrorReporter;
import com.stripe.android.payments.core.analytics.RealErrorReporter_Factory;
import com.stripe.android.payments.paymentlauncher.StripePaymentLauncherAssistedFactory;
import com.stripe.android.payments.paymentlauncher.StripePaymentLauncherAssistedFactory_Impl;
import com.stripe.android.payments.paymentlauncher.StripePaymentLauncher_Factory;
import com.stripe.android.paymentsheet.CustomerStateHolder;
import com.stripe.android.paymentsheet.LinkHandler;
import com.stripe.android.paymentsheet.LinkHandler_Factory;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PrefsRepository;
import com.stripe.android.paymentsheet.analytics.DefaultEventReporter;
import com.stripe.android.paymentsheet.analytics.DefaultEventReporter_Factory;
import com.stripe.android.paymentsheet.analytics.EventReporter;
import com.stripe.android.paymentsheet.cvcrecollection.CvcRecollectionHandler;
import com.stripe.android.paymentsheet.model.PaymentSelection;
import com.stripe.android.paymentsheet.model.PaymentSelection_IconLoader_Factory;
import com.stripe.android.paymentsheet.paymentdatacollection.bacs.BacsMandateConfirmationLauncherFactory;
import com.stripe.android.paymentsheet.paymentdatacollection.cvcrecollection.CvcRecollectionLauncherFactory;
import com.stripe.android.paymentsheet.repositories.CustomerApiRepository;
import com.stripe.android.paymentsheet.repositories.CustomerApiRepository_Factory;
import com.stripe.android.paymentsheet.repositories.RealElementsSessionRepository;
import com.stripe.android.paymentsheet.repositories.RealElementsSessionRepository_Factory;
import com.stripe.android.paymentsheet.state.DefaultLinkAccountStatusProvider;
import com.stripe.android.paymentsheet.state.DefaultLinkAccountStatusProvider_Factory;
import com.stripe.android.paymentsheet.state.DefaultPaymentElementLoader;
import com.stripe.android.paymentsheet.state.DefaultPaymentElementLoader_Factory;
import com.stripe.android.repository.ConsumersApiService;
import com.stripe.android.ui.core.elements.ExternalPaymentMethodsRepository;
import com.stripe.android.ui.core.elements.ExternalPaymentMethodsRepository_Factory;
import com.stripe.android.uicore.image.StripeImageLoader;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SetFactory;


import java.util.Locale;
import java.util.Set;

import kotlin.jvm.functions.Function1;

/**
 * Exposes only the static builder() entry point; the private constructor below keeps it from being
 * instantiated.
 */
@DaggerGenerated
public final class DaggerSharedPaymentElementViewModelComponent {
  private DaggerSharedPaymentElementViewModelComponent() {
  }

  /**
   * Returns a new Builder on each call, so separate callers never share bound values or scoped
   * objects.
   */
  public static SharedPaymentElementViewModelComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Collects the instances bound into the graph from outside. Each build() call makes a new
   * component with new module instances, so two components built from one builder share only these
   * bound objects, not any memoized ones.
   */
  public static final class Builder implements SharedPaymentElementViewModelComponent.Builder {
    /**
     * Required. It becomes the single saved-state handle seen by the selection holder,
     * confirmation state holder, confirmation handler factory, configuration handler, customer
     * state holder and content helper.
     */
    private SavedStateHandle savedStateHandle;

    /**
     * Required. It is the root for the payment configuration, resources, image loader, API
     * repository, Link store and analytics request factories.
     */
    private Context context;

    /**
     * Optional, boxed so that null means not set; in the shown wiring only the intent confirmation
     * definition reads it.
     */
    private Integer statusBarColor;

    private Builder() {
    }

    @Override
    public Builder savedStateHandle(SavedStateHandle handle) {
      // checkNotNull rejects a null handle here, so the check in build() only catches a setter
      // that was never called.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public Builder context(Context context) {
      // Same rule as the handle: null fails at once, and a missing call fails later in build().
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public Builder statusBarColor(Integer statusBarColor) {
      // No null check, because null is a legal value here; it is later bound with createNullable
      // rather than create.
      this.statusBarColor = statusBarColor;
      return this;
    }

    @Override
    public SharedPaymentElementViewModelComponent build() {
      // Both checks throw if the matching setter was never called; statusBarColor is not checked,
      // so leaving it unset is allowed.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(context, Context.class);
      // Creates fresh instances of the six modules whose provider methods need an instance.
      // Modules reached only through static companion factories, such as EmbeddedCommonModule,
      // need no instance and are not passed.
      return new SharedPaymentElementViewModelComponentImpl(new GooglePayLauncherModule(), new CvcRecollectionConfirmationModule(), new BacsConfirmationModule(), new ExternalPaymentMethodConfirmationModule(), new GooglePayConfirmationModule(), new CoreCommonModule(), savedStateHandle, context, statusBarColor);
    }
  }

  /**
   * Holds providers rather than objects, so nothing is constructed until getViewModel() calls
   * get(). Fields wrapped with DoubleCheck memoize their first result for the life of this
   * component; the others build a new object on every get().
   */
  public static final class SharedPaymentElementViewModelComponentImpl implements SharedPaymentElementViewModelComponent {
    private Provider<SavedStateHandle> savedStateHandleProvider;

    /**
     * Memoized, so one selection holder per component is shared by the confirmation state holder,
     * customer state holder, sheet launcher, form helper factory, content helper and view model.
     */
    private Provider<EmbeddedSelectionHolder> embeddedSelectionHolderProvider;

    private Provider<Context> contextProvider;

    private Provider<PaymentConfiguration> providePaymentConfigurationProvider;

    private Provider<kotlin.jvm.functions.Function0<String>> providePublishableKeyProvider;

    private Provider<kotlin.jvm.functions.Function0<String>> provideStripeAccountIdProvider;

    /**
     * One of the seven providers collected into the confirmation definition set, along with the
     * six fields that follow.
     */
    private Provider<ConfirmationDefinition<?, ?, ?, ?>> providesCvcConfirmationDefinitionProvider;

    private Provider<ConfirmationDefinition<?, ?, ?, ?>> providesIntentConfirmationDefinitionProvider;

    private Provider<ConfirmationDefinition<?, ?, ?, ?>> providesBacsConfirmationDefinitionProvider;

    private Provider<ConfirmationDefinition<?, ?, ?, ?>> providesExternalPaymentMethodConfirmationDefinitionProvider;

    private Provider<ConfirmationDefinition<?, ?, ?, ?>> providesGooglePayConfirmationDefinitionProvider;

    private Provider<ConfirmationDefinition<?, ?, ?, ?>> providesLinkConfirmationDefinitionProvider;

    /**
     * A second Link definition, from the inline signup module; it is a separate set member from
     * the one above.
     */
    private Provider<ConfirmationDefinition<?, ?, ?, ?>> providesLinkConfirmationDefinitionProvider2;

    /**
     * Built in initialize2 from the seven definition providers and handed to the confirmation
     * registry.
     */
    private Provider<Set<ConfirmationDefinition<?, ?, ?, ?>>> setOfConfirmationDefinitionOfAndAndAndProvider;

    private Provider<ConfirmationRegistry> providesConfirmationRegistryProvider;

    private Provider<StripeImageLoader> provideStripeImageLoaderProvider;

    private Provider<Resources> provideResourcesProvider;

    private Provider<PaymentSelection.IconLoader> iconLoaderProvider;

    private Provider<PaymentOptionDisplayDataFactory> paymentOptionDisplayDataFactoryProvider;

    /**
     * Memoized; built from the same saved-state handle and selection holder, and shared by the
     * sheet launcher, content helper and view model.
     */
    private Provider<CustomerStateHolder> provideCustomerStateHolderProvider;

    private Provider<CvcRecollectionLauncherFactory> provideCvcRecollectionLauncherFactoryProvider;

    private Provider<CvcRecollectionHandler> provideCvcRecollectionHandlerProvider;

    private Provider<BacsMandateConfirmationLauncherFactory> providesBacsMandateConfirmationLauncherFactoryProvider;

    private Provider<StripeApiRepository> stripeApiRepositoryProvider;

    private Provider<Logger> provideLoggerProvider;

    private Provider<PaymentAnalyticsRequestFactory> paymentAnalyticsRequestFactoryProvider;

    private Provider<DefaultAnalyticsRequestExecutor> defaultAnalyticsRequestExecutorProvider;

    private Provider<Locale> provideLocaleProvider;

    private Provider<AnalyticsRequestFactory> provideAnalyticsRequestFactoryProvider;

    private Provider<RealErrorReporter> realErrorReporterProvider;

    private Provider<Boolean> provideAllowsManualConfirmationProvider;

    private Provider<DefaultIntentConfirmationInterceptor> defaultIntentConfirmationInterceptorProvider;

    private Provider<StripePaymentLauncherAssistedFactory> stripePaymentLauncherAssistedFactoryProvider;

    /**
     * Kept as the concrete factory type because it is handed to the assisted factory wrapper, not
     * injected directly.
     */
    private StripePaymentLauncher_Factory stripePaymentLauncherProvider;

    /**
     * Bound with createNullable, so get() may return null.
     */
    private Provider<Integer> statusBarColorProvider;

    /**
     * Memoized wrapper over defaultEventReporterProvider. Everything that injects EventReporter
     * (the loader and content helper) gets one shared reporter, while the unwrapped provider would
     * build a new one on each get().
     */
    private Provider<EventReporter> bindsEventReporterProvider;

    private Provider<DefaultCardAccountRangeRepositoryFactory> defaultCardAccountRangeRepositoryFactoryProvider;

    private Provider<DefaultEmbeddedConfigurationHandler> defaultEmbeddedConfigurationHandlerProvider;

    private Provider<DefaultEmbeddedContentHelperFactory> defaultEmbeddedContentHelperFactoryProvider;

    /**
     * Concrete factory wrapped by the content helper's assisted factory.
     */
    private DefaultEmbeddedContentHelper_Factory defaultEmbeddedContentHelperProvider;

    private Provider<CustomerApiRepository> customerApiRepositoryProvider;

    private Provider<DefaultEventReporter> defaultEventReporterProvider;

    private Provider<LinkStore> linkStoreProvider;

    private Provider<RealUserFacingLogger> realUserFacingLoggerProvider;

    private Provider<EmbeddedConfirmationStateHolderFactory> embeddedConfirmationStateHolderFactoryProvider;

    /**
     * Concrete factory wrapped by the confirmation state holder's assisted factory.
     */
    private EmbeddedConfirmationStateHolder_Factory embeddedConfirmationStateHolderProvider;

    private Provider<DefaultEmbeddedSheetLauncherFactory> defaultEmbeddedSheetLauncherFactoryProvider;

    /**
     * Concrete factory wrapped by the sheet launcher's assisted factory.
     */
    private DefaultEmbeddedSheetLauncher_Factory defaultEmbeddedSheetLauncherProvider;

    private Provider<RealLinkConfigurationCoordinator> realLinkConfigurationCoordinatorProvider;

    private Provider<ExternalPaymentMethodsRepository> externalPaymentMethodsRepositoryProvider;

    private Provider<DefaultPaymentElementLoader> defaultPaymentElementLoaderProvider;

    private Provider<Function1<GooglePayEnvironment, GooglePayRepository>> provideGooglePayRepositoryFactoryProvider;

    private Provider<Function1<PaymentSheet.CustomerConfiguration, PrefsRepository>> providePrefsRepositoryFactoryProvider;

    private Provider<RealElementsSessionRepository> realElementsSessionRepositoryProvider;

    private Provider<DefaultLinkAccountStatusProvider> defaultLinkAccountStatusProvider;

    private Provider<DefaultEmbeddedWalletsHelper> defaultEmbeddedWalletsHelperProvider;

    private Provider<EmbeddedFormHelperFactory> embeddedFormHelperFactoryProvider;

    private Provider<GooglePayPaymentMethodLauncherFactory> googlePayPaymentMethodLauncherFactoryProvider;

    /**
     * Concrete factory wrapped by the Google Pay launcher's assisted factory.
     */
    private GooglePayPaymentMethodLauncher_Factory googlePayPaymentMethodLauncherProvider;

    private Provider<LinkActivityContract> linkActivityContractProvider;

    private Provider<WebLinkActivityContract> webLinkActivityContractProvider;

    private Provider<LinkAnalyticsComponent.Builder> linkAnalyticsComponentBuilderProvider;

    private Provider<LinkPaymentLauncher> linkPaymentLauncherProvider;

    private Provider<LinkComponent.Builder> linkComponentBuilderProvider;

    private Provider<DefaultConfirmationHandler.Factory> factoryProvider;

    private Provider<LinkHandler> linkHandlerProvider;

    private Provider<SharedPaymentElementViewModel> sharedPaymentElementViewModelProvider;

    /**
     * Self reference captured by the anonymous Link builder providers and passed to subcomponents,
     * so that they can read this component's provider fields.
     */
    private final SharedPaymentElementViewModelComponentImpl sharedPaymentElementViewModelComponentImpl = this;

    /**
     * Wiring is split across three methods, and their order matters: each create() call captures
     * the current value of the fields it is given. A provider must be assigned before any line
     * that passes it. For example, factoryProvider is set in initialize2 and read by the view
     * model factory in initialize3; reversing them would capture null in its place.
     */
    private SharedPaymentElementViewModelComponentImpl(GooglePayLauncherModule googlePayLauncherModuleParam,
        CvcRecollectionConfirmationModule cvcRecollectionConfirmationModuleParam,
        BacsConfirmationModule bacsConfirmationModuleParam,
        ExternalPaymentMethodConfirmationModule externalPaymentMethodConfirmationModuleParam,
        GooglePayConfirmationModule googlePayConfirmationModuleParam,
        CoreCommonModule coreCommonModuleParam, SavedStateHandle savedStateHandleParam,
        Context contextParam, Integer statusBarColorParam) {

      initialize(googlePayLauncherModuleParam, cvcRecollectionConfirmationModuleParam, bacsConfirmationModuleParam, externalPaymentMethodConfirmationModuleParam, googlePayConfirmationModuleParam, coreCommonModuleParam, savedStateHandleParam, contextParam, statusBarColorParam);
      initialize2(googlePayLauncherModuleParam, cvcRecollectionConfirmationModuleParam, bacsConfirmationModuleParam, externalPaymentMethodConfirmationModuleParam, googlePayConfirmationModuleParam, coreCommonModuleParam, savedStateHandleParam, contextParam, statusBarColorParam);
      initialize3(googlePayLauncherModuleParam, cvcRecollectionConfirmationModuleParam, bacsConfirmationModuleParam, externalPaymentMethodConfirmationModuleParam, googlePayConfirmationModuleParam, coreCommonModuleParam, savedStateHandleParam, contextParam, statusBarColorParam);

    }

    /**
     * The raw casts to javax.inject.Provider drop the providers' type arguments, which is what the
     * unchecked suppression covers.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final GooglePayLauncherModule googlePayLauncherModuleParam,
        final CvcRecollectionConfirmationModule cvcRecollectionConfirmationModuleParam,
        final BacsConfirmationModule bacsConfirmationModuleParam,
        final ExternalPaymentMethodConfirmationModule externalPaymentMethodConfirmationModuleParam,
        final GooglePayConfirmationModule googlePayConfirmationModuleParam,
        final CoreCommonModule coreCommonModuleParam, final SavedStateHandle savedStateHandleParam,
        final Context contextParam, final Integer statusBarColorParam) {
      // Wraps the caller's handle, so every get() returns that same object.
      this.savedStateHandleProvider = InstanceFactory.create(savedStateHandleParam);
      // DoubleCheck builds the holder on the first get() and returns the same instance afterwards.
      this.embeddedSelectionHolderProvider = DoubleCheck.provider(EmbeddedSelectionHolder_Factory.create(savedStateHandleProvider));
      // Unscoped; the assisted factory on the next line builds a new confirmation state holder
      // each time it is invoked, all reading the shared selection holder.
      this.embeddedConfirmationStateHolderProvider = EmbeddedConfirmationStateHolder_Factory.create(savedStateHandleProvider, embeddedSelectionHolderProvider);
      this.embeddedConfirmationStateHolderFactoryProvider = EmbeddedConfirmationStateHolderFactory_Impl.createFactoryProvider(embeddedConfirmationStateHolderProvider);
      // The CVC recollection launcher factory and handler are combined into the CVC confirmation
      // definition two lines below.
      this.provideCvcRecollectionLauncherFactoryProvider = CvcRecollectionConfirmationModule_ProvideCvcRecollectionLauncherFactoryFactory.create(cvcRecollectionConfirmationModuleParam);
      // Not memoized here; the payment element loader in initialize3 also receives this provider.
      this.provideCvcRecollectionHandlerProvider = CvcRecollectionConfirmationModule_ProvideCvcRecollectionHandlerFactory.create(cvcRecollectionConfirmationModuleParam);
      this.providesCvcConfirmationDefinitionProvider = CvcRecollectionConfirmationModule_ProvidesCvcConfirmationDefinitionFactory.create(cvcRecollectionConfirmationModuleParam, provideCvcRecollectionLauncherFactoryProvider, provideCvcRecollectionHandlerProvider);
      this.contextProvider = InstanceFactory.create(contextParam);
      // The payment configuration is derived from the context; the publishable key (next line) and
      // the account id (further below) are both read from it.
      this.providePaymentConfigurationProvider = EmbeddedCommonModule_Companion_ProvidePaymentConfigurationFactory.create(contextProvider);
      this.providePublishableKeyProvider = EmbeddedCommonModule_Companion_ProvidePublishableKeyFactory.create(providePaymentConfigurationProvider);
      // Analytics request factory built from the context, the publishable key supplier and the
      // product usage tokens.
      this.paymentAnalyticsRequestFactoryProvider = PaymentAnalyticsRequestFactory_Factory.create(contextProvider, providePublishableKeyProvider, EmbeddedCommonModule_Companion_ProvideProductUsageTokensFactory.create());
      // Memoized logger; its enabled flag comes from a static factory, so every consumer of
      // provideLoggerProvider shares one logger.
      this.provideLoggerProvider = DoubleCheck.provider(CoreCommonModule_ProvideLoggerFactory.create(coreCommonModuleParam, EmbeddedCommonModule_Companion_ProvideEnabledLoggingFactory.create()));
      // Unscoped executor, but each instance shares the memoized logger.
      this.defaultAnalyticsRequestExecutorProvider = DefaultAnalyticsRequestExecutor_Factory.create(provideLoggerProvider, EmbeddedCommonModule_Companion_IoContextFactory.create());
      // Unscoped, so each consumer's get() builds its own API repository; all of them share the
      // memoized logger and use the same key supplier and request factory.
      this.stripeApiRepositoryProvider = StripeApiRepository_Factory.create(contextProvider, providePublishableKeyProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), EmbeddedCommonModule_Companion_ProvideProductUsageTokensFactory.create(), paymentAnalyticsRequestFactoryProvider, (javax.inject.Provider) defaultAnalyticsRequestExecutorProvider, provideLoggerProvider);
      this.provideAnalyticsRequestFactoryProvider = EmbeddedCommonModule_Companion_ProvideAnalyticsRequestFactoryFactory.create(contextProvider, providePaymentConfigurationProvider);
      // The error reporter sends through the analytics executor using requests from the
      // configuration-based analytics request factory.
      this.realErrorReporterProvider = RealErrorReporter_Factory.create((javax.inject.Provider) defaultAnalyticsRequestExecutorProvider, provideAnalyticsRequestFactoryProvider);
      // Memoized flag for whether manual confirmation is allowed; the intent confirmation
      // interceptor reads it.
      this.provideAllowsManualConfirmationProvider = DoubleCheck.provider(EmbeddedCommonModule_Companion_ProvideAllowsManualConfirmationFactory.create());
      this.provideStripeAccountIdProvider = EmbeddedCommonModule_Companion_ProvideStripeAccountIdFactory.create(providePaymentConfigurationProvider);
      // The intent confirmation interceptor combines the API repository, error reporter, manual
      // confirmation flag, publishable key and account id.
      this.defaultIntentConfirmationInterceptorProvider = DefaultIntentConfirmationInterceptor_Factory.create((javax.inject.Provider) stripeApiRepositoryProvider, (javax.inject.Provider) realErrorReporterProvider, provideAllowsManualConfirmationProvider, providePublishableKeyProvider, provideStripeAccountIdProvider);
      this.stripePaymentLauncherProvider = StripePaymentLauncher_Factory.create(EmbeddedCommonModule_Companion_ProvideEnabledLoggingFactory.create(), EmbeddedCommonModule_Companion_ProvideProductUsageTokensFactory.create());
      // Assisted factory around the payment launcher factory; the intent definition receives the
      // factory, not a launcher.
      this.stripePaymentLauncherAssistedFactoryProvider = StripePaymentLauncherAssistedFactory_Impl.createFactoryProvider(stripePaymentLauncherProvider);
      // createNullable accepts null where InstanceFactory.create would reject it, matching the
      // optional builder field.
      this.statusBarColorProvider = InstanceFactory.createNullable(statusBarColorParam);
      // In the shown wiring this is the only consumer of the status bar color and of the payment
      // launcher factory.
      this.providesIntentConfirmationDefinitionProvider = IntentConfirmationModule_Companion_ProvidesIntentConfirmationDefinitionFactory.create((javax.inject.Provider) defaultIntentConfirmationInterceptorProvider, stripePaymentLauncherAssistedFactoryProvider, statusBarColorProvider, providePaymentConfigurationProvider);
      this.providesBacsMandateConfirmationLauncherFactoryProvider = BacsConfirmationModule_ProvidesBacsMandateConfirmationLauncherFactoryFactory.create(bacsConfirmationModuleParam);
      // The Bacs definition depends only on its module instance and the mandate confirmation
      // launcher factory.
      this.providesBacsConfirmationDefinitionProvider = BacsConfirmationModule_ProvidesBacsConfirmationDefinitionFactory.create(bacsConfirmationModuleParam, providesBacsMandateConfirmationLauncherFactoryProvider);
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final GooglePayLauncherModule googlePayLauncherModuleParam,
        final CvcRecollectionConfirmationModule cvcRecollectionConfirmationModuleParam,
        final BacsConfirmationModule bacsConfirmationModuleParam,
        final ExternalPaymentMethodConfirmationModule externalPaymentMethodConfirmationModuleParam,
        final GooglePayConfirmationModule googlePayConfirmationModuleParam,
        final CoreCommonModule coreCommonModuleParam, final SavedStateHandle savedStateHandleParam,
        final Context contextParam, final Integer statusBarColorParam) {
      // The external payment method definition needs only its module and the shared error
      // reporter.
      this.providesExternalPaymentMethodConfirmationDefinitionProvider = ExternalPaymentMethodConfirmationModule_ProvidesExternalPaymentMethodConfirmationDefinitionFactory.create(externalPaymentMethodConfirmationModuleParam, (javax.inject.Provider) realErrorReporterProvider);
      // Supplies a function from Google Pay environment to repository, reused by both the Google
      // Pay launcher and the payment element loader.
      this.provideGooglePayRepositoryFactoryProvider = GooglePayLauncherModule_ProvideGooglePayRepositoryFactoryFactory.create(googlePayLauncherModuleParam, contextProvider, provideLoggerProvider, (javax.inject.Provider) realErrorReporterProvider);
      this.googlePayPaymentMethodLauncherProvider = GooglePayPaymentMethodLauncher_Factory.create(contextProvider, provideGooglePayRepositoryFactoryProvider, paymentAnalyticsRequestFactoryProvider, (javax.inject.Provider) defaultAnalyticsRequestExecutorProvider);
      // Assisted factory that the Google Pay confirmation definition receives two lines below.
      this.googlePayPaymentMethodLauncherFactoryProvider = GooglePayPaymentMethodLauncherFactory_Impl.createFactoryProvider(googlePayPaymentMethodLauncherProvider);
      this.realUserFacingLoggerProvider = RealUserFacingLogger_Factory.create(contextProvider);
      this.providesGooglePayConfirmationDefinitionProvider = GooglePayConfirmationModule_ProvidesGooglePayConfirmationDefinitionFactory.create(googlePayConfirmationModuleParam, googlePayPaymentMethodLauncherFactoryProvider, (javax.inject.Provider) realUserFacingLoggerProvider);
      // Memoized Link store; the Link launcher, both Link definitions and the payment element
      // loader share it.
      this.linkStoreProvider = DoubleCheck.provider(LinkStore_Factory.create(contextProvider));
      // Returns a new builder on every get(), and each builder creates a separate analytics
      // subcomponent with its own memoized reporter and helper.
      this.linkAnalyticsComponentBuilderProvider = new Provider<LinkAnalyticsComponent.Builder>() {
        @Override
        public LinkAnalyticsComponent.Builder get() {
          return new LinkAnalyticsComponentBuilder(sharedPaymentElementViewModelComponentImpl);
        }
      };
      this.webLinkActivityContractProvider = WebLinkActivityContract_Factory.create((javax.inject.Provider) stripeApiRepositoryProvider, (javax.inject.Provider) realErrorReporterProvider);
      // The Link activity contract receives both the native and the web contracts plus a gate
      // factory.
      this.linkActivityContractProvider = LinkActivityContract_Factory.create(NativeLinkActivityContract_Factory.create(), webLinkActivityContractProvider, (javax.inject.Provider) DefaultLinkGate_Factory_Factory.create());
      // Memoized Link launcher built from the analytics builder provider, activity contract and
      // shared store.
      this.linkPaymentLauncherProvider = DoubleCheck.provider(LinkPaymentLauncher_Factory.create(linkAnalyticsComponentBuilderProvider, linkActivityContractProvider, linkStoreProvider));
      this.providesLinkConfirmationDefinitionProvider = LinkConfirmationModule_ProvidesLinkConfirmationDefinitionFactory.create(linkStoreProvider, linkPaymentLauncherProvider);
      // Like the analytics builder provider, this builds a new Link subcomponent builder per
      // get(). Those subcomponents read parent fields such as provideLocaleProvider only when
      // constructed, after all three initialize methods have run, so fields assigned in
      // initialize3 are already set by then.
      this.linkComponentBuilderProvider = new Provider<LinkComponent.Builder>() {
        @Override
        public LinkComponent.Builder get() {
          return new LinkComponentBuilder(sharedPaymentElementViewModelComponentImpl);
        }
      };
      // Memoized coordinator, shared by the inline signup Link definition, the account status
      // provider, the Link handler and the form helper factory.
      this.realLinkConfigurationCoordinatorProvider = DoubleCheck.provider(RealLinkConfigurationCoordinator_Factory.create(linkComponentBuilderProvider));
      this.providesLinkConfirmationDefinitionProvider2 = LinkInlineSignupConfirmationModule_ProvidesLinkConfirmationDefinitionFactory.create(linkStoreProvider, realLinkConfigurationCoordinatorProvider, linkAnalyticsComponentBuilderProvider);
      // builder(7, 0) sizes the set for seven single-element providers and no collection
      // contributions, matching the seven addProvider calls; adding or removing a definition means
      // changing the first count as well.
      this.setOfConfirmationDefinitionOfAndAndAndProvider = SetFactory.<ConfirmationDefinition<?, ?, ?, ?>>builder(7, 0).addProvider(providesCvcConfirmationDefinitionProvider).addProvider(providesIntentConfirmationDefinitionProvider).addProvider(providesBacsConfirmationDefinitionProvider).addProvider(providesExternalPaymentMethodConfirmationDefinitionProvider).addProvider(providesGooglePayConfirmationDefinitionProvider).addProvider(providesLinkConfirmationDefinitionProvider).addProvider(providesLinkConfirmationDefinitionProvider2).build();
      // The confirmation registry is created from the set of definitions.
      this.providesConfirmationRegistryProvider = ConfirmationHandlerModule_Companion_ProvidesConfirmationRegistryFactory.create(setOfConfirmationDefinitionOfAndAndAndProvider);
      // The confirmation handler factory combines the registry, the saved-state handle and the
      // error reporter; the view model receives it in initialize3.
      this.factoryProvider = DefaultConfirmationHandler_Factory_Factory.create(providesConfirmationRegistryProvider, savedStateHandleProvider, (javax.inject.Provider) realErrorReporterProvider);
      // Supplies a function from customer configuration to prefs repository, using the context and
      // the IO context.
      this.providePrefsRepositoryFactoryProvider = SharedPaymentElementViewModelModule_Companion_ProvidePrefsRepositoryFactoryFactory.create(contextProvider, EmbeddedCommonModule_Companion_IoContextFactory.create());
      this.realElementsSessionRepositoryProvider = RealElementsSessionRepository_Factory.create((javax.inject.Provider) stripeApiRepositoryProvider, providePaymentConfigurationProvider, EmbeddedCommonModule_Companion_IoContextFactory.create());
      // Memoized customer repository, shared by the payment element loader and the content helper.
      this.customerApiRepositoryProvider = DoubleCheck.provider(CustomerApiRepository_Factory.create((javax.inject.Provider) stripeApiRepositoryProvider, providePaymentConfigurationProvider, provideLoggerProvider, (javax.inject.Provider) realErrorReporterProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), EmbeddedCommonModule_Companion_ProvideProductUsageTokensFactory.create()));
      // Event reporter built from the static reporter mode, the analytics executor and request
      // factory, a duration provider and the IO context; consumers read it through the memoized
      // binding on the next line.
      this.defaultEventReporterProvider = DefaultEventReporter_Factory.create(EmbeddedCommonModule_Companion_ProvideEventReporterModeFactory.create(), (javax.inject.Provider) defaultAnalyticsRequestExecutorProvider, paymentAnalyticsRequestFactoryProvider, EmbeddedCommonModule_Companion_ProvideDurationProviderFactory.create(), EmbeddedCommonModule_Companion_IoContextFactory.create());
      this.bindsEventReporterProvider = DoubleCheck.provider(defaultEventReporterProvider);
      this.defaultLinkAccountStatusProvider = DefaultLinkAccountStatusProvider_Factory.create((javax.inject.Provider) realLinkConfigurationCoordinatorProvider);
      this.externalPaymentMethodsRepositoryProvider = ExternalPaymentMethodsRepository_Factory.create((javax.inject.Provider) realErrorReporterProvider);
    }

    @SuppressWarnings("unchecked")
    private void initialize3(final GooglePayLauncherModule googlePayLauncherModuleParam,
        final CvcRecollectionConfirmationModule cvcRecollectionConfirmationModuleParam,
        final BacsConfirmationModule bacsConfirmationModuleParam,
        final ExternalPaymentMethodConfirmationModule externalPaymentMethodConfirmationModuleParam,
        final GooglePayConfirmationModule googlePayConfirmationModuleParam,
        final CoreCommonModule coreCommonModuleParam, final SavedStateHandle savedStateHandleParam,
        final Context contextParam, final Integer statusBarColorParam) {
      // Memoized loader that gathers the prefs, Google Pay, session, customer, payment method,
      // logging, event, Link and CVC dependencies assigned above; it depends on fields from both
      // earlier passes, so it has to come after them.
      this.defaultPaymentElementLoaderProvider = DoubleCheck.provider(DefaultPaymentElementLoader_Factory.create(providePrefsRepositoryFactoryProvider, provideGooglePayRepositoryFactoryProvider, (javax.inject.Provider) realElementsSessionRepositoryProvider, (javax.inject.Provider) customerApiRepositoryProvider, LpmRepository_Factory.create(), provideLoggerProvider, bindsEventReporterProvider, (javax.inject.Provider) realErrorReporterProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), (javax.inject.Provider) defaultLinkAccountStatusProvider, linkStoreProvider, externalPaymentMethodsRepositoryProvider, (javax.inject.Provider) realUserFacingLoggerProvider, provideCvcRecollectionHandlerProvider));
      // The configuration handler uses the shared loader and the saved-state handle.
      this.defaultEmbeddedConfigurationHandlerProvider = DefaultEmbeddedConfigurationHandler_Factory.create(defaultPaymentElementLoaderProvider, savedStateHandleProvider);
      this.provideResourcesProvider = SharedPaymentElementViewModelModule_Companion_ProvideResourcesFactory.create(contextProvider);
      // The image loader is memoized while resources are fetched on each get(); both feed the
      // payment selection icon loader on the next line.
      this.provideStripeImageLoaderProvider = DoubleCheck.provider(SharedPaymentElementViewModelModule_Companion_ProvideStripeImageLoaderFactory.create(contextProvider));
      this.iconLoaderProvider = PaymentSelection_IconLoader_Factory.create(provideResourcesProvider, provideStripeImageLoaderProvider);
      // The display data factory turns selections into display data using the icon loader and the
      // context.
      this.paymentOptionDisplayDataFactoryProvider = PaymentOptionDisplayDataFactory_Factory.create(iconLoaderProvider, contextProvider);
      // Memoized customer state holder built from the handle and the shared selection holder.
      this.provideCustomerStateHolderProvider = DoubleCheck.provider(EmbeddedCommonModule_Companion_ProvideCustomerStateHolderFactory.create(savedStateHandleProvider, embeddedSelectionHolderProvider));
      this.defaultEmbeddedSheetLauncherProvider = DefaultEmbeddedSheetLauncher_Factory.create(embeddedSelectionHolderProvider, provideCustomerStateHolderProvider);
      // Assisted factory over the sheet launcher factory, built from the selection holder and
      // customer state holder.
      this.defaultEmbeddedSheetLauncherFactoryProvider = DefaultEmbeddedSheetLauncherFactory_Impl.createFactoryProvider(defaultEmbeddedSheetLauncherProvider);
      // Memoized Link handler wrapping the shared Link coordinator; the wallets helper depends on
      // it.
      this.linkHandlerProvider = DoubleCheck.provider(LinkHandler_Factory.create((javax.inject.Provider) realLinkConfigurationCoordinatorProvider));
      this.defaultEmbeddedWalletsHelperProvider = DefaultEmbeddedWalletsHelper_Factory.create(linkHandlerProvider);
      this.defaultCardAccountRangeRepositoryFactoryProvider = DefaultCardAccountRangeRepositoryFactory_Factory.create(contextProvider, (javax.inject.Provider) defaultAnalyticsRequestExecutorProvider);
      // The form helper factory uses the Link coordinator, the selection holder and the card
      // account range repository factory.
      this.embeddedFormHelperFactoryProvider = EmbeddedFormHelperFactory_Factory.create((javax.inject.Provider) realLinkConfigurationCoordinatorProvider, embeddedSelectionHolderProvider, (javax.inject.Provider) defaultCardAccountRangeRepositoryFactoryProvider);
      // The content helper gathers the handle, shared event reporter, customer repository,
      // selection holder, wallets helper, customer state holder and form helper factory; its
      // assisted factory follows.
      this.defaultEmbeddedContentHelperProvider = DefaultEmbeddedContentHelper_Factory.create(savedStateHandleProvider, bindsEventReporterProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), (javax.inject.Provider) customerApiRepositoryProvider, embeddedSelectionHolderProvider, (javax.inject.Provider) defaultEmbeddedWalletsHelperProvider, provideCustomerStateHolderProvider, embeddedFormHelperFactoryProvider);
      this.defaultEmbeddedContentHelperFactoryProvider = DefaultEmbeddedContentHelperFactory_Impl.createFactoryProvider(defaultEmbeddedContentHelperProvider);
      // Memoized, so one view model per component; it receives factories rather than instances for
      // confirmation state, confirmation handling, sheet launching and content.
      this.sharedPaymentElementViewModelProvider = DoubleCheck.provider(SharedPaymentElementViewModel_Factory.create(embeddedConfirmationStateHolderFactoryProvider, (javax.inject.Provider) factoryProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), (javax.inject.Provider) defaultEmbeddedConfigurationHandlerProvider, paymentOptionDisplayDataFactoryProvider, embeddedSelectionHolderProvider, (javax.inject.Provider) DefaultEmbeddedSelectionChooser_Factory.create(), provideCustomerStateHolderProvider, (javax.inject.Provider) defaultEmbeddedSheetLauncherFactoryProvider, (javax.inject.Provider) defaultEmbeddedContentHelperFactoryProvider));
      // Memoized locale, assigned last; in the shown code only LinkComponentImpl reads it, and
      // that happens after construction finishes.
      this.provideLocaleProvider = DoubleCheck.provider(CoreCommonModule_ProvideLocaleFactory.create(coreCommonModuleParam));
    }

    /**
     * The first call triggers construction of the view model and everything it depends on; later
     * calls return the same instance.
     */
    @Override
    public SharedPaymentElementViewModel getViewModel() {
      return sharedPaymentElementViewModelProvider.get();
    }
  }

  /**
   * Takes no inputs, so build() always succeeds and returns a new analytics subcomponent each
   * time.
   */
  public static final class LinkAnalyticsComponentBuilder implements LinkAnalyticsComponent.Builder {
    private final SharedPaymentElementViewModelComponentImpl sharedPaymentElementViewModelComponentImpl;

    private LinkAnalyticsComponentBuilder(
        SharedPaymentElementViewModelComponentImpl sharedPaymentElementViewModelComponentImpl) {
      this.sharedPaymentElementViewModelComponentImpl = sharedPaymentElementViewModelComponentImpl;
    }

    @Override
    public LinkAnalyticsComponent build() {
      return new LinkAnalyticsComponentImpl(sharedPaymentElementViewModelComponentImpl);
    }
  }

  /**
   * Analytics subcomponent whose memoized reporter and helper live as long as this instance.
   */
  public static final class LinkAnalyticsComponentImpl implements LinkAnalyticsComponent {
    private Provider<DefaultLinkEventsReporter> defaultLinkEventsReporterProvider;

    private Provider<LinkEventsReporter> bindLinkEventsReporterProvider;

    private Provider<DefaultLinkAnalyticsHelper> defaultLinkAnalyticsHelperProvider;

    private Provider<LinkAnalyticsHelper> bindLinkAnalyticsHelperProvider;

    private final SharedPaymentElementViewModelComponentImpl sharedPaymentElementViewModelComponentImpl;

    private final LinkAnalyticsComponentImpl linkAnalyticsComponentImpl = this;

    private LinkAnalyticsComponentImpl(
        SharedPaymentElementViewModelComponentImpl sharedPaymentElementViewModelComponentImpl) {
      this.sharedPaymentElementViewModelComponentImpl = sharedPaymentElementViewModelComponentImpl;

      initialize();
    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      // The reporter reuses the parent's analytics executor, request factory, error reporter and
      // logger providers, so its requests go through the same shared logger.
      this.defaultLinkEventsReporterProvider = DefaultLinkEventsReporter_Factory.create((javax.inject.Provider) sharedPaymentElementViewModelComponentImpl.defaultAnalyticsRequestExecutorProvider, sharedPaymentElementViewModelComponentImpl.paymentAnalyticsRequestFactoryProvider, (javax.inject.Provider) sharedPaymentElementViewModelComponentImpl.realErrorReporterProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), sharedPaymentElementViewModelComponentImpl.provideLoggerProvider, EmbeddedCommonModule_Companion_ProvideDurationProviderFactory.create());
      // Memoized per subcomponent: two analytics subcomponents each get their own reporter.
      this.bindLinkEventsReporterProvider = DoubleCheck.provider(defaultLinkEventsReporterProvider);
      this.defaultLinkAnalyticsHelperProvider = DefaultLinkAnalyticsHelper_Factory.create(bindLinkEventsReporterProvider);
      // The helper is memoized on top of the memoized reporter, so repeated calls on one
      // subcomponent return the same helper using the same reporter.
      this.bindLinkAnalyticsHelperProvider = DoubleCheck.provider(defaultLinkAnalyticsHelperProvider);
    }

    @Override
    public LinkAnalyticsHelper getLinkAnalyticsHelper() {
      return bindLinkAnalyticsHelperProvider.get();
    }
  }

  /**
   * Requires a Link configuration before build(); each build() makes an independent Link
   * subcomponent.
   */
  public static final class LinkComponentBuilder implements LinkComponent.Builder {
    private final SharedPaymentElementViewModelComponentImpl sharedPaymentElementViewModelComponentImpl;

    private LinkConfiguration configuration;

    private LinkComponentBuilder(
        SharedPaymentElementViewModelComponentImpl sharedPaymentElementViewModelComponentImpl) {
      this.sharedPaymentElementViewModelComponentImpl = sharedPaymentElementViewModelComponentImpl;
    }

    @Override
    public LinkComponentBuilder configuration(LinkConfiguration configuration) {
      // Rejects null at once; build() separately rejects a builder whose configuration was never
      // set.
      this.configuration = Preconditions.checkNotNull(configuration);
      return this;
    }

    @Override
    public LinkComponent build() {
      Preconditions.checkBuilderRequirement(configuration, LinkConfiguration.class);
      return new LinkComponentImpl(sharedPaymentElementViewModelComponentImpl, configuration);
    }
  }

  /**
   * Link subcomponent scoped to one Link configuration; its memoized repository, reporter and
   * account manager are not shared with other Link subcomponents.
   */
  public static final class LinkComponentImpl extends LinkComponent {
    private final LinkConfiguration configuration;

    private final SharedPaymentElementViewModelComponentImpl sharedPaymentElementViewModelComponentImpl;

    private final LinkComponentImpl linkComponentImpl = this;

    private Provider<LinkConfiguration> configurationProvider;

    private Provider<ConsumersApiService> provideConsumersApiServiceProvider;

    private Provider<LinkApiRepository> linkApiRepositoryProvider;

    private Provider<LinkRepository> bindLinkRepositoryProvider;

    private Provider<DefaultLinkEventsReporter> defaultLinkEventsReporterProvider;

    private Provider<LinkEventsReporter> bindLinkEventsReporterProvider;

    private Provider<DefaultLinkAccountManager> defaultLinkAccountManagerProvider;

    private Provider<LinkAccountManager> bindLinkAccountManagerProvider;

    private InlineSignupViewModel_Factory inlineSignupViewModelProvider;

    private Provider<LinkInlineSignupAssistedViewModelFactory> linkInlineSignupAssistedViewModelFactoryProvider;

    private LinkComponentImpl(
        SharedPaymentElementViewModelComponentImpl sharedPaymentElementViewModelComponentImpl,
        LinkConfiguration configurationParam) {
      this.sharedPaymentElementViewModelComponentImpl = sharedPaymentElementViewModelComponentImpl;
      this.configuration = configurationParam;

      initialize(configurationParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final LinkConfiguration configurationParam) {
      // Binds the configuration so the account manager and inline signup view model receive this
      // same object.
      this.configurationProvider = InstanceFactory.create(configurationParam);
      // Memoized per subcomponent: the consumers API service uses the parent's logger and the IO
      // context.
      this.provideConsumersApiServiceProvider = DoubleCheck.provider(LinkModule_Companion_ProvideConsumersApiServiceFactory.create(sharedPaymentElementViewModelComponentImpl.provideLoggerProvider, EmbeddedCommonModule_Companion_IoContextFactory.create()));
      // Reads the parent's key, account id, API repository, locale and error reporter providers;
      // the locale provider is already assigned because this runs only after the parent has
      // finished initializing.
      this.linkApiRepositoryProvider = LinkApiRepository_Factory.create(sharedPaymentElementViewModelComponentImpl.providePublishableKeyProvider, sharedPaymentElementViewModelComponentImpl.provideStripeAccountIdProvider, (javax.inject.Provider) sharedPaymentElementViewModelComponentImpl.stripeApiRepositoryProvider, provideConsumersApiServiceProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), sharedPaymentElementViewModelComponentImpl.provideLocaleProvider, (javax.inject.Provider) sharedPaymentElementViewModelComponentImpl.realErrorReporterProvider);
      this.bindLinkRepositoryProvider = DoubleCheck.provider(linkApiRepositoryProvider);
      // A separate reporter from the analytics subcomponent's one, built from the same parent
      // providers and memoized on the next line.
      this.defaultLinkEventsReporterProvider = DefaultLinkEventsReporter_Factory.create((javax.inject.Provider) sharedPaymentElementViewModelComponentImpl.defaultAnalyticsRequestExecutorProvider, sharedPaymentElementViewModelComponentImpl.paymentAnalyticsRequestFactoryProvider, (javax.inject.Provider) sharedPaymentElementViewModelComponentImpl.realErrorReporterProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), sharedPaymentElementViewModelComponentImpl.provideLoggerProvider, EmbeddedCommonModule_Companion_ProvideDurationProviderFactory.create());
      this.bindLinkEventsReporterProvider = DoubleCheck.provider(defaultLinkEventsReporterProvider);
      // The account manager combines the configuration, memoized repository, memoized reporter and
      // parent error reporter.
      this.defaultLinkAccountManagerProvider = DefaultLinkAccountManager_Factory.create(configurationProvider, bindLinkRepositoryProvider, bindLinkEventsReporterProvider, (javax.inject.Provider) sharedPaymentElementViewModelComponentImpl.realErrorReporterProvider);
      this.bindLinkAccountManagerProvider = DoubleCheck.provider(defaultLinkAccountManagerProvider);
      // Unscoped inline signup view model factory sharing the memoized account manager and
      // reporter; the assisted factory below wraps it.
      this.inlineSignupViewModelProvider = InlineSignupViewModel_Factory.create(configurationProvider, bindLinkAccountManagerProvider, bindLinkEventsReporterProvider, sharedPaymentElementViewModelComponentImpl.provideLoggerProvider);
      this.linkInlineSignupAssistedViewModelFactoryProvider = LinkInlineSignupAssistedViewModelFactory_Impl.createFactoryProvider(inlineSignupViewModelProvider);
    }

    @Override
    public LinkAccountManager getLinkAccountManager$paymentsheet_release() {
      // Memoized, so every caller on this subcomponent gets the same account manager.
      return bindLinkAccountManagerProvider.get();
    }

    @Override
    public LinkConfiguration getConfiguration$paymentsheet_release() {
      // Returns the configuration object passed to the builder, read from the field rather than
      // through the provider.
      return configuration;
    }

    @Override
    public LinkInlineSignupAssistedViewModelFactory getInlineSignupViewModelFactory$paymentsheet_release(
        ) {
      // Returns the assisted factory for creating inline signup view models tied to this
      // subcomponent's account manager.
      return linkInlineSignupAssistedViewModelFactoryProvider.get();
    }
  }
}
