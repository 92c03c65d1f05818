/*
 * Builds a SharedPaymentElementViewModel from ten injected collaborators. The constructor and
 * create only store one provider per collaborator. get() resolves all ten in constructor-parameter
 * order and passes them to newInstance, which calls the view model constructor. Every hand-off is
 * positional, so the parameter lists of the constructor, create, newInstance and the get() call
 * must stay aligned. The qualifier metadata names IOContext, matching the single CoroutineContext
 * dependency held in ioContextProvider.
 */
package com.stripe.android.paymentelement.embedded;

import com.stripe.android.paymentelement.confirmation.ConfirmationHandler;
import com.stripe.android.paymentsheet.CustomerStateHolder;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

@DaggerGenerated
@QualifierMetadata("com.stripe.android.core.injection.IOContext")
@ScopeMetadata("javax.inject.Singleton")
public final class SharedPaymentElementViewModel_Factory implements Factory<SharedPaymentElementViewModel> {
  private final Provider<EmbeddedConfirmationStateHolderFactory> confirmationStateHolderFactoryProvider;

  private final Provider<ConfirmationHandler.Factory> confirmationHandlerFactoryProvider;

  /**
   * Supplies the coroutine context passed as the view model's third constructor argument. It is
   * the only dependency here whose type alone is generic, which is why the IOContext qualifier is
   * recorded for this factory.
   */
  private final Provider<CoroutineContext> ioContextProvider;

  private final Provider<EmbeddedConfigurationHandler> configurationHandlerProvider;

  private final Provider<PaymentOptionDisplayDataFactory> paymentOptionDisplayDataFactoryProvider;

  private final Provider<EmbeddedSelectionHolder> selectionHolderProvider;

  private final Provider<EmbeddedSelectionChooser> selectionChooserProvider;

  private final Provider<CustomerStateHolder> customerStateHolderProvider;

  private final Provider<EmbeddedSheetLauncherFactory> embeddedSheetLauncherFactoryProvider;

  private final Provider<EmbeddedContentHelperFactory> embeddedContentHelperFactoryProvider;

  /**
   * Stores the providers without calling them, so no dependency is created until get() runs. None
   * of them is checked for null here; a null provider would fail only when get() dereferences it.
   */
  public SharedPaymentElementViewModel_Factory(
      Provider<EmbeddedConfirmationStateHolderFactory> confirmationStateHolderFactoryProvider,
      Provider<ConfirmationHandler.Factory> confirmationHandlerFactoryProvider,
      Provider<CoroutineContext> ioContextProvider,
      Provider<EmbeddedConfigurationHandler> configurationHandlerProvider,
      Provider<PaymentOptionDisplayDataFactory> paymentOptionDisplayDataFactoryProvider,
      Provider<EmbeddedSelectionHolder> selectionHolderProvider,
      Provider<EmbeddedSelectionChooser> selectionChooserProvider,
      Provider<CustomerStateHolder> customerStateHolderProvider,
      Provider<EmbeddedSheetLauncherFactory> embeddedSheetLauncherFactoryProvider,
      Provider<EmbeddedContentHelperFactory> embeddedContentHelperFactoryProvider) {
    this.confirmationStateHolderFactoryProvider = confirmationStateHolderFactoryProvider;
    this.confirmationHandlerFactoryProvider = confirmationHandlerFactoryProvider;
    this.ioContextProvider = ioContextProvider;
    this.configurationHandlerProvider = configurationHandlerProvider;
    this.paymentOptionDisplayDataFactoryProvider = paymentOptionDisplayDataFactoryProvider;
    this.selectionHolderProvider = selectionHolderProvider;
    this.selectionChooserProvider = selectionChooserProvider;
    this.customerStateHolderProvider = customerStateHolderProvider;
    this.embeddedSheetLauncherFactoryProvider = embeddedSheetLauncherFactoryProvider;
    this.embeddedContentHelperFactoryProvider = embeddedContentHelperFactoryProvider;
  }

  @Override
  public SharedPaymentElementViewModel get() {
    // Each call resolves every provider once, left to right, and builds a new view model. Whether
    // a provider hands back a shared object or a fresh one is decided by that provider, not here.
    // An exception from any provider stops construction before newInstance runs, and providers
    // already called are not rolled back.
    return newInstance(confirmationStateHolderFactoryProvider.get(), confirmationHandlerFactoryProvider.get(), ioContextProvider.get(), configurationHandlerProvider.get(), paymentOptionDisplayDataFactoryProvider.get(), selectionHolderProvider.get(), selectionChooserProvider.get(), customerStateHolderProvider.get(), embeddedSheetLauncherFactoryProvider.get(), embeddedContentHelperFactoryProvider.get());
  }

  /**
   * Static entry that wraps the ten providers unchanged and behaves exactly like the constructor.
   * Nothing is resolved at this point.
   */
  public static SharedPaymentElementViewModel_Factory create(
      Provider<EmbeddedConfirmationStateHolderFactory> confirmationStateHolderFactoryProvider,
      Provider<ConfirmationHandler.Factory> confirmationHandlerFactoryProvider,
      Provider<CoroutineContext> ioContextProvider,
      Provider<EmbeddedConfigurationHandler> configurationHandlerProvider,
      Provider<PaymentOptionDisplayDataFactory> paymentOptionDisplayDataFactoryProvider,
      Provider<EmbeddedSelectionHolder> selectionHolderProvider,
      Provider<EmbeddedSelectionChooser> selectionChooserProvider,
      Provider<CustomerStateHolder> customerStateHolderProvider,
      Provider<EmbeddedSheetLauncherFactory> embeddedSheetLauncherFactoryProvider,
      Provider<EmbeddedContentHelperFactory> embeddedContentHelperFactoryProvider) {
    return new SharedPaymentElementViewModel_Factory(confirmationStateHolderFactoryProvider, confirmationHandlerFactoryProvider, ioContextProvider, configurationHandlerProvider, paymentOptionDisplayDataFactoryProvider, selectionHolderProvider, selectionChooserProvider, customerStateHolderProvider, embeddedSheetLauncherFactoryProvider, embeddedContentHelperFactoryProvider);
  }

  /**
   * Construction path for callers that already hold resolved dependencies; each argument passes
   * straight through, in the same position, to the view model constructor. Reordering this
   * signature requires the same reordering in get(), or values would land in the wrong parameters.
   */
  public static SharedPaymentElementViewModel newInstance(
      EmbeddedConfirmationStateHolderFactory confirmationStateHolderFactory,
      ConfirmationHandler.Factory confirmationHandlerFactory, CoroutineContext ioContext,
      EmbeddedConfigurationHandler configurationHandler,
      PaymentOptionDisplayDataFactory paymentOptionDisplayDataFactory,
      EmbeddedSelectionHolder selectionHolder, EmbeddedSelectionChooser selectionChooser,
      CustomerStateHolder customerStateHolder,
      EmbeddedSheetLauncherFactory embeddedSheetLauncherFactory,
      EmbeddedContentHelperFactory embeddedContentHelperFactory) {
    return new SharedPaymentElementViewModel(confirmationStateHolderFactory, confirmationHandlerFactory, ioContext, configurationHandler, paymentOptionDisplayDataFactory, selectionHolder, selectionChooser, customerStateHolder, embeddedSheetLauncherFactory, embeddedContentHelperFactory);
  }
}
