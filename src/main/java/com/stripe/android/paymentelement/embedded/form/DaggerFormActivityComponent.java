/*
 * Assembles the object graph for the embedded form activity with Dagger. Builder collects five
 * required inputs, FormActivityComponentImpl wires providers for the form interactor, event
 * reporter, view-model scope and networking pieces, and LinkComponentImpl is a child graph built
 * per Link configuration that reuses the parent's providers. Control runs builder(), then the
 * setters, then build(), then the constructor, which wires every provider once in initialize;
 * afterwards inject and getViewModel only pull from those providers. Providers wrapped in
 * DoubleCheck hand out one instance per component object, while plain factories create a fresh
 * object on each request, so which one a field uses decides whether dependents share state.
 */
package com.stripe.android.paymentelement.embedded.form;

import android.content.Context;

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
import com.stripe.android.link.LinkConfiguration;
import com.stripe.android.link.RealLinkConfigurationCoordinator;
import com.stripe.android.link.RealLinkConfigurationCoordinator_Factory;
import com.stripe.android.link.account.DefaultLinkAccountManager;
import com.stripe.android.link.account.DefaultLinkAccountManager_Factory;
import com.stripe.android.link.account.LinkAccountManager;
import com.stripe.android.link.analytics.DefaultLinkEventsReporter;
import com.stripe.android.link.analytics.DefaultLinkEventsReporter_Factory;
import com.stripe.android.link.analytics.LinkEventsReporter;
import com.stripe.android.link.injection.LinkComponent;
import com.stripe.android.link.injection.LinkInlineSignupAssistedViewModelFactory;
import com.stripe.android.link.injection.LinkInlineSignupAssistedViewModelFactory_Impl;
import com.stripe.android.link.injection.LinkModule_Companion_ProvideConsumersApiServiceFactory;
import com.stripe.android.link.repositories.LinkApiRepository;
import com.stripe.android.link.repositories.LinkApiRepository_Factory;
import com.stripe.android.link.repositories.LinkRepository;
import com.stripe.android.link.ui.inline.InlineSignupViewModel_Factory;
import com.stripe.android.lpmfoundations.paymentmethod.PaymentMethodMetadata;
import com.stripe.android.networking.PaymentAnalyticsRequestFactory;
import com.stripe.android.networking.PaymentAnalyticsRequestFactory_Factory;
import com.stripe.android.networking.StripeApiRepository;
import com.stripe.android.networking.StripeApiRepository_Factory;
import com.stripe.android.paymentelement.embedded.EmbeddedCommonModule_Companion_IoContextFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedCommonModule_Companion_ProvideAnalyticsRequestFactoryFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedCommonModule_Companion_ProvideDurationProviderFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedCommonModule_Companion_ProvideEnabledLoggingFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedCommonModule_Companion_ProvideEventReporterModeFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedCommonModule_Companion_ProvidePaymentConfigurationFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedCommonModule_Companion_ProvideProductUsageTokensFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedCommonModule_Companion_ProvidePublishableKeyFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedCommonModule_Companion_ProvideStripeAccountIdFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedFormHelperFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedFormHelperFactory_Factory;
import com.stripe.android.paymentelement.embedded.EmbeddedSelectionHolder;
import com.stripe.android.paymentelement.embedded.EmbeddedSelectionHolder_Factory;
import com.stripe.android.payments.core.analytics.RealErrorReporter;
import com.stripe.android.payments.core.analytics.RealErrorReporter_Factory;
import com.stripe.android.paymentsheet.analytics.DefaultEventReporter;
import com.stripe.android.paymentsheet.analytics.DefaultEventReporter_Factory;
import com.stripe.android.paymentsheet.analytics.EventReporter;
import com.stripe.android.paymentsheet.verticalmode.DefaultVerticalModeFormInteractor;
import com.stripe.android.repository.ConsumersApiService;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlin.jvm.functions.Function0;

import java.util.Locale;

import kotlinx.coroutines.CoroutineScope;

/**
 * Holds only static entry points; the private constructor prevents instances, and because every
 * nested constructor is private too, builder() is the only way in from outside.
 */
@DaggerGenerated
public final class DaggerFormActivityComponent {
  private DaggerFormActivityComponent() {
  }

  public static FormActivityComponent.Builder builder() {
    // Each call returns a new, empty Builder, so separate components never share collected inputs.
    return new Builder();
  }

  /**
   * Setters store their argument and return this for chaining; the object setters throw
   * NullPointerException on null via checkNotNull, so a value can only be missing if its setter
   * was never called, which build() reports.
   */
  public static final class Builder implements FormActivityComponent.Builder {
    private PaymentMethodMetadata paymentMethodMetadata;

    private String selectedPaymentMethodCode;

    /**
     * Boxed so that null can mean the setter was never called; the primitive setter can't receive
     * null, so build() is the only place this flag is checked.
     */
    private Boolean hasSavedPaymentMethods;

    private Context context;

    private SavedStateHandle savedStateHandle;

    private Builder() {
    }

    @Override
    public Builder paymentMethodMetadata(PaymentMethodMetadata paymentMethodMetadata) {
      this.paymentMethodMetadata = Preconditions.checkNotNull(paymentMethodMetadata);
      return this;
    }

    @Override
    public Builder selectedPaymentMethodCode(String selectedPaymentMethodCode) {
      this.selectedPaymentMethodCode = Preconditions.checkNotNull(selectedPaymentMethodCode);
      return this;
    }

    @Override
    public Builder hasSavedPaymentMethods(boolean hasSavedPaymentMethods) {
      this.hasSavedPaymentMethods = hasSavedPaymentMethods;
      return this;
    }

    @Override
    public Builder context(Context context) {
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public Builder savedStateHandle(SavedStateHandle savedStateHandle) {
      this.savedStateHandle = Preconditions.checkNotNull(savedStateHandle);
      return this;
    }

    @Override
    public FormActivityComponent build() {
      // Inputs are checked in this order and the first still-null one makes
      // checkBuilderRequirement throw IllegalStateException naming its class; for example, if both
      // context() and savedStateHandle() were skipped, the error names Context.
      Preconditions.checkBuilderRequirement(paymentMethodMetadata, PaymentMethodMetadata.class);
      Preconditions.checkBuilderRequirement(selectedPaymentMethodCode, String.class);
      Preconditions.checkBuilderRequirement(hasSavedPaymentMethods, Boolean.class);
      Preconditions.checkBuilderRequirement(context, Context.class);
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      // A fresh CoreCommonModule is created here, so the logger and locale providers that depend
      // on it belong to this component alone.
      return new FormActivityComponentImpl(new CoreCommonModule(), paymentMethodMetadata, selectedPaymentMethodCode, hasSavedPaymentMethods, context, savedStateHandle);
    }
  }

  /**
   * Fields hold providers rather than objects, so nothing beyond the wiring is constructed until
   * inject or getViewModel asks for it.
   */
  public static final class FormActivityComponentImpl implements FormActivityComponent {
    /**
     * Self-reference handed to each LinkComponentBuilder and FormActivityViewModel so they can
     * reach this component's providers.
     */
    private final FormActivityComponentImpl formActivityComponentImpl = this;

    /**
     * Memoized: one coroutine scope per component, shared by the form interactor factory and every
     * FormActivityViewModel returned by getViewModel.
     */
    private Provider<CoroutineScope> provideViewModelScopeProvider;

    private Provider<PaymentMethodMetadata> paymentMethodMetadataProvider;

    private Provider<String> selectedPaymentMethodCodeProvider;

    private Provider<Boolean> hasSavedPaymentMethodsProvider;

    private Provider<SavedStateHandle> savedStateHandleProvider;

    /**
     * Memoized and built from the SavedStateHandle, so the form helper factory and the form
     * interactor factory see the same selection state.
     */
    private Provider<EmbeddedSelectionHolder> embeddedSelectionHolderProvider;

    private Provider<LinkComponent.Builder> linkComponentBuilderProvider;

    private Provider<RealLinkConfigurationCoordinator> realLinkConfigurationCoordinatorProvider;

    private Provider<Context> contextProvider;

    /**
     * Not memoized: each dependent that calls get() receives its own
     * DefaultAnalyticsRequestExecutor, though all of them share the memoized logger.
     */
    private Provider<DefaultAnalyticsRequestExecutor> defaultAnalyticsRequestExecutorProvider;

    private Provider<DefaultCardAccountRangeRepositoryFactory> defaultCardAccountRangeRepositoryFactoryProvider;

    private Provider<EmbeddedFormHelperFactory> embeddedFormHelperFactoryProvider;

    private Provider<EmbeddedFormInteractorFactory> embeddedFormInteractorFactoryProvider;

    private Provider<DefaultVerticalModeFormInteractor> provideFormInteractorProvider;

    private Provider<PaymentConfiguration> providePaymentConfigurationProvider;

    private Provider<Function0<String>> providePublishableKeyProvider;

    private Provider<PaymentAnalyticsRequestFactory> paymentAnalyticsRequestFactoryProvider;

    private Provider<DefaultEventReporter> defaultEventReporterProvider;

    /**
     * Memoized wrapper that binds the concrete DefaultEventReporter as EventReporter, so repeated
     * injections receive one reporter.
     */
    private Provider<EventReporter> bindsEventReporterProvider;

    private Provider<Function0<String>> provideStripeAccountIdProvider;

    private Provider<Logger> provideLoggerProvider;

    private Provider<StripeApiRepository> stripeApiRepositoryProvider;

    private Provider<Locale> provideLocaleProvider;

    private Provider<AnalyticsRequestFactory> provideAnalyticsRequestFactoryProvider;

    private Provider<RealErrorReporter> realErrorReporterProvider;

    private FormActivityComponentImpl(CoreCommonModule coreCommonModuleParam,
        PaymentMethodMetadata paymentMethodMetadataParam,
        String selectedPaymentMethodCodeParam, Boolean hasSavedPaymentMethodsParam,
        Context contextParam, SavedStateHandle savedStateHandleParam) {
      // All wiring happens here, so the component is ready to use as soon as build() returns.
      initialize(coreCommonModuleParam, paymentMethodMetadataParam, selectedPaymentMethodCodeParam, hasSavedPaymentMethodsParam, contextParam, savedStateHandleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final CoreCommonModule coreCommonModuleParam,
        final PaymentMethodMetadata paymentMethodMetadataParam,
        final String selectedPaymentMethodCodeParam, final Boolean hasSavedPaymentMethodsParam,
        final Context contextParam, final SavedStateHandle savedStateHandleParam) {
      // The scope is built on the IO coroutine context, and DoubleCheck keeps the first scope it
      // creates for the life of this component.
      this.provideViewModelScopeProvider = DoubleCheck.provider(FormActivityModule_Companion_ProvideViewModelScopeFactory.create(EmbeddedCommonModule_Companion_IoContextFactory.create()));
      // Builder inputs become constant providers, so every dependent sees the exact objects passed
      // to the Builder.
      this.paymentMethodMetadataProvider = InstanceFactory.create(paymentMethodMetadataParam);
      this.selectedPaymentMethodCodeProvider = InstanceFactory.create(selectedPaymentMethodCodeParam);
      this.hasSavedPaymentMethodsProvider = InstanceFactory.create(hasSavedPaymentMethodsParam);
      this.savedStateHandleProvider = InstanceFactory.create(savedStateHandleParam);
      this.embeddedSelectionHolderProvider = DoubleCheck.provider(EmbeddedSelectionHolder_Factory.create(savedStateHandleProvider));
      // Each request gets a new Link component builder bound to this component.
      this.linkComponentBuilderProvider = new Provider<LinkComponent.Builder>() {
        @Override
        public LinkComponent.Builder get() {
          return new LinkComponentBuilder(formActivityComponentImpl);
        }
      };
      // Memoized and given the Link builder provider, so the one coordinator can create several
      // Link components, each through a fresh builder.
      this.realLinkConfigurationCoordinatorProvider = DoubleCheck.provider(RealLinkConfigurationCoordinator_Factory.create(linkComponentBuilderProvider));
      this.contextProvider = InstanceFactory.create(contextParam);
      // Assigned before the request executor on the next line, which captures this field's current
      // value when it is created; the same ordering rule holds for every assignment in this
      // method.
      this.provideLoggerProvider = DoubleCheck.provider(CoreCommonModule_ProvideLoggerFactory.create(coreCommonModuleParam, EmbeddedCommonModule_Companion_ProvideEnabledLoggingFactory.create()));
      this.defaultAnalyticsRequestExecutorProvider = DefaultAnalyticsRequestExecutor_Factory.create(provideLoggerProvider, EmbeddedCommonModule_Companion_IoContextFactory.create());
      // The raw casts let a provider of a concrete type stand where a provider of its interface is
      // expected, which is why this method suppresses unchecked warnings.
      this.defaultCardAccountRangeRepositoryFactoryProvider = DefaultCardAccountRangeRepositoryFactory_Factory.create(contextProvider, (Provider) defaultAnalyticsRequestExecutorProvider);
      this.embeddedFormHelperFactoryProvider = EmbeddedFormHelperFactory_Factory.create((Provider) realLinkConfigurationCoordinatorProvider, embeddedSelectionHolderProvider, (Provider) defaultCardAccountRangeRepositoryFactoryProvider);
      // Combines the builder inputs, the shared selection holder, the form helper factory and the
      // shared scope; it is not memoized, but its only consumer, on the next line, is.
      this.embeddedFormInteractorFactoryProvider = EmbeddedFormInteractorFactory_Factory.create(paymentMethodMetadataProvider, selectedPaymentMethodCodeProvider, hasSavedPaymentMethodsProvider, embeddedSelectionHolderProvider, embeddedFormHelperFactoryProvider, provideViewModelScopeProvider);
      // One DefaultVerticalModeFormInteractor per component, so injecting FormActivity twice hands
      // over the same interactor.
      this.provideFormInteractorProvider = DoubleCheck.provider(FormActivityModule_Companion_ProvideFormInteractorFactory.create(embeddedFormInteractorFactoryProvider));
      // Not memoized, so the payment configuration is produced from the Context on each request;
      // the publishable-key and account-id providers both derive from it.
      this.providePaymentConfigurationProvider = EmbeddedCommonModule_Companion_ProvidePaymentConfigurationFactory.create(contextProvider);
      this.providePublishableKeyProvider = EmbeddedCommonModule_Companion_ProvidePublishableKeyFactory.create(providePaymentConfigurationProvider);
      // Unscoped analytics factory used by the event reporter, the Stripe API repository and the
      // Link events reporter, each of which gets its own instance.
      this.paymentAnalyticsRequestFactoryProvider = PaymentAnalyticsRequestFactory_Factory.create(contextProvider, providePublishableKeyProvider, EmbeddedCommonModule_Companion_ProvideProductUsageTokensFactory.create());
      this.defaultEventReporterProvider = DefaultEventReporter_Factory.create(EmbeddedCommonModule_Companion_ProvideEventReporterModeFactory.create(), (Provider) defaultAnalyticsRequestExecutorProvider, paymentAnalyticsRequestFactoryProvider, EmbeddedCommonModule_Companion_ProvideDurationProviderFactory.create(), EmbeddedCommonModule_Companion_IoContextFactory.create());
      this.bindsEventReporterProvider = DoubleCheck.provider(defaultEventReporterProvider);
      this.provideStripeAccountIdProvider = EmbeddedCommonModule_Companion_ProvideStripeAccountIdFactory.create(providePaymentConfigurationProvider);
      // Unscoped repository whose only consumer is the Link repository inside each
      // LinkComponentImpl.
      this.stripeApiRepositoryProvider = StripeApiRepository_Factory.create(contextProvider, providePublishableKeyProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), EmbeddedCommonModule_Companion_ProvideProductUsageTokensFactory.create(), paymentAnalyticsRequestFactoryProvider, (Provider) defaultAnalyticsRequestExecutorProvider, provideLoggerProvider);
      // Memoized on the CoreCommonModule created in build(), so each Link repository sees one
      // Locale per component.
      this.provideLocaleProvider = DoubleCheck.provider(CoreCommonModule_ProvideLocaleFactory.create(coreCommonModuleParam));
      this.provideAnalyticsRequestFactoryProvider = EmbeddedCommonModule_Companion_ProvideAnalyticsRequestFactoryFactory.create(contextProvider, providePaymentConfigurationProvider);
      // Unscoped: the Link repository, events reporter and account manager each get their own
      // error reporter instance.
      this.realErrorReporterProvider = RealErrorReporter_Factory.create((Provider) defaultAnalyticsRequestExecutorProvider, provideAnalyticsRequestFactoryProvider);
    }

    @Override
    public void inject(FormActivity formActivity) {
      // The activity is filled in place, so the returned instance is not needed here.
      injectFormActivity(formActivity);
    }

    @Override
    public FormActivityViewModel getViewModel() {
      // Builds a new view model on every call, passing this component and the shared scope;
      // callers wanting a single view model have to keep the one they got.
      return new FormActivityViewModel(formActivityComponentImpl, provideViewModelScopeProvider.get());
    }

    private FormActivity injectFormActivity(FormActivity instance) {
      // Both values come from memoized providers, so the fields set here match those from any
      // earlier injection on this component.
      FormActivity_MembersInjector.injectFormInteractor(instance, provideFormInteractorProvider.get());
      FormActivity_MembersInjector.injectEventReporter(instance, bindsEventReporterProvider.get());
      return instance;
    }
  }

  /**
   * Collects the one Link configuration a child component needs and keeps a reference to its
   * parent so the child can reuse the parent's providers.
   */
  public static final class LinkComponentBuilder implements LinkComponent.Builder {
    private final FormActivityComponentImpl formActivityComponentImpl;

    private LinkConfiguration configuration;

    private LinkComponentBuilder(FormActivityComponentImpl formActivityComponentImpl) {
      this.formActivityComponentImpl = formActivityComponentImpl;
    }

    @Override
    public LinkComponentBuilder configuration(LinkConfiguration configuration) {
      this.configuration = Preconditions.checkNotNull(configuration);
      return this;
    }

    @Override
    public LinkComponent build() {
      // Throws IllegalStateException if configuration() was never called; configuration() itself
      // rejects null.
      Preconditions.checkBuilderRequirement(configuration, LinkConfiguration.class);
      return new LinkComponentImpl(formActivityComponentImpl, configuration);
    }
  }

  /**
   * Child graph for one LinkConfiguration: its memoized providers live as long as this object, so
   * two Link components built from the same parent don't share a repository, events reporter or
   * account manager, while memoized parent providers such as the logger and locale are shared.
   */
  public static final class LinkComponentImpl extends LinkComponent {
    private final FormActivityComponentImpl formActivityComponentImpl;

    private final LinkConfiguration configuration;

    private final LinkComponentImpl linkComponentImpl = this;

    private Provider<LinkInlineSignupAssistedViewModelFactory> linkInlineSignupAssistedViewModelFactoryProvider;

    private Provider<LinkAccountManager> bindLinkAccountManagerProvider;

    private Provider<LinkConfiguration> configurationProvider;

    private Provider<ConsumersApiService> provideConsumersApiServiceProvider;

    private Provider<LinkApiRepository> linkApiRepositoryProvider;

    private Provider<LinkRepository> bindLinkRepositoryProvider;

    private Provider<DefaultLinkEventsReporter> defaultLinkEventsReporterProvider;

    private Provider<LinkEventsReporter> bindLinkEventsReporterProvider;

    private Provider<DefaultLinkAccountManager> defaultLinkAccountManagerProvider;

    private InlineSignupViewModel_Factory inlineSignupViewModelProvider;

    private LinkComponentImpl(FormActivityComponentImpl formActivityComponentImpl,
        LinkConfiguration configurationParam) {
      this.formActivityComponentImpl = formActivityComponentImpl;
      this.configuration = configurationParam;

      // Parent provider fields are read here, so this relies on the parent's initialize having
      // run; that holds because builders are created only inside the parent's
      // linkComponentBuilderProvider.
      initialize(configurationParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final LinkConfiguration configurationParam) {
      this.configurationProvider = InstanceFactory.create(configurationParam);
      // Memoized per Link component, so every repository instance built here shares one consumers
      // API service.
      this.provideConsumersApiServiceProvider = DoubleCheck.provider(LinkModule_Companion_ProvideConsumersApiServiceFactory.create(formActivityComponentImpl.provideLoggerProvider, EmbeddedCommonModule_Companion_IoContextFactory.create()));
      // Built from parent providers plus this component's service; the memoized wrapper on the
      // next line turns it into one repository per Link component.
      this.linkApiRepositoryProvider = LinkApiRepository_Factory.create(formActivityComponentImpl.providePublishableKeyProvider, formActivityComponentImpl.provideStripeAccountIdProvider, (Provider) formActivityComponentImpl.stripeApiRepositoryProvider, provideConsumersApiServiceProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), formActivityComponentImpl.provideLocaleProvider, (Provider) formActivityComponentImpl.realErrorReporterProvider);
      this.bindLinkRepositoryProvider = DoubleCheck.provider(linkApiRepositoryProvider);
      this.defaultLinkEventsReporterProvider = DefaultLinkEventsReporter_Factory.create((Provider) formActivityComponentImpl.defaultAnalyticsRequestExecutorProvider, formActivityComponentImpl.paymentAnalyticsRequestFactoryProvider, (Provider) formActivityComponentImpl.realErrorReporterProvider, EmbeddedCommonModule_Companion_IoContextFactory.create(), formActivityComponentImpl.provideLoggerProvider, EmbeddedCommonModule_Companion_ProvideDurationProviderFactory.create());
      this.bindLinkEventsReporterProvider = DoubleCheck.provider(defaultLinkEventsReporterProvider);
      // The account manager takes the memoized repository and events reporter, so it uses the same
      // instances as the inline-signup view models.
      this.defaultLinkAccountManagerProvider = DefaultLinkAccountManager_Factory.create(configurationProvider, bindLinkRepositoryProvider, bindLinkEventsReporterProvider, (Provider) formActivityComponentImpl.realErrorReporterProvider);
      this.bindLinkAccountManagerProvider = DoubleCheck.provider(defaultLinkAccountManagerProvider);
      // Stored as the concrete factory type because the assisted-factory wrapper on the next line
      // is built from it; that wrapper creates inline-signup view models by combining these
      // providers with arguments given at creation time.
      this.inlineSignupViewModelProvider = InlineSignupViewModel_Factory.create(configurationProvider, bindLinkAccountManagerProvider, bindLinkEventsReporterProvider, formActivityComponentImpl.provideLoggerProvider);
      this.linkInlineSignupAssistedViewModelFactoryProvider = LinkInlineSignupAssistedViewModelFactory_Impl.createFactoryProvider(inlineSignupViewModelProvider);
    }

    @Override
    public LinkInlineSignupAssistedViewModelFactory getInlineSignupViewModelFactory$paymentsheet_release(
        ) {
      return linkInlineSignupAssistedViewModelFactoryProvider.get();
    }

    @Override
    public LinkAccountManager getLinkAccountManager$paymentsheet_release() {
      // Returns the memoized account manager, the same object the inline-signup view models
      // receive.
      return bindLinkAccountManagerProvider.get();
    }

    @Override
    public LinkConfiguration getConfiguration$paymentsheet_release() {
      // Returns the field directly, the same object given to configuration(), while dependents
      // receive it through the constant provider set up in initialize.
      return configuration;
    }
  }
}
