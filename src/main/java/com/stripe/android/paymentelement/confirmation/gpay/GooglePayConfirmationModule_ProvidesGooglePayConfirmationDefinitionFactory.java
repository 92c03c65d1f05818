/*
 * Supplies the Google Pay confirmation definition to the Dagger graph. It pulls a launcher factory
 * and a user-facing logger from their providers and hands them, with the stored module instance,
 * to the module's provides method. There are two routes to the same result: get() on a factory
 * object made by the constructor or create(), or a direct call to the static
 * providesGooglePayConfirmationDefinition with values already resolved. Nothing is cached, so each
 * get() runs the module method again.
 */
package com.stripe.android.paymentelement.confirmation.gpay;

import com.stripe.android.core.utils.UserFacingLogger;
import com.stripe.android.googlepaylauncher.injection.GooglePayPaymentMethodLauncherFactory;
import com.stripe.android.paymentelement.confirmation.ConfirmationDefinition;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class GooglePayConfirmationModule_ProvidesGooglePayConfirmationDefinitionFactory implements Factory<ConfirmationDefinition<?, ?, ?, ?>> {
  /**
   * Module instance whose provides method builds the definition. The method is called on this
   * object, so the factory has to keep it, and create() has to receive it.
   */
  private final GooglePayConfirmationModule module;

  private final Provider<GooglePayPaymentMethodLauncherFactory> googlePayPaymentMethodLauncherFactoryProvider;

  private final Provider<UserFacingLogger> userFacingLoggerProvider;

  public GooglePayConfirmationModule_ProvidesGooglePayConfirmationDefinitionFactory(
      GooglePayConfirmationModule module,
      Provider<GooglePayPaymentMethodLauncherFactory> googlePayPaymentMethodLauncherFactoryProvider,
      Provider<UserFacingLogger> userFacingLoggerProvider) {
    this.module = module;
    this.googlePayPaymentMethodLauncherFactoryProvider = googlePayPaymentMethodLauncherFactoryProvider;
    this.userFacingLoggerProvider = userFacingLoggerProvider;
  }

  @Override
  public ConfirmationDefinition<?, ?, ?, ?> get() {
    // Both providers are resolved on every call, the launcher factory first and then the logger.
    // Whether the same objects come back each time depends on how those bindings are scoped
    // upstream, not on this class.
    return providesGooglePayConfirmationDefinition(module, googlePayPaymentMethodLauncherFactoryProvider.get(), userFacingLoggerProvider.get());
  }

  public static GooglePayConfirmationModule_ProvidesGooglePayConfirmationDefinitionFactory create(
      GooglePayConfirmationModule module,
      Provider<GooglePayPaymentMethodLauncherFactory> googlePayPaymentMethodLauncherFactoryProvider,
      Provider<UserFacingLogger> userFacingLoggerProvider) {
    return new GooglePayConfirmationModule_ProvidesGooglePayConfirmationDefinitionFactory(module, googlePayPaymentMethodLauncherFactoryProvider, userFacingLoggerProvider);
  }

  public static ConfirmationDefinition<?, ?, ?, ?> providesGooglePayConfirmationDefinition(
      GooglePayConfirmationModule instance,
      GooglePayPaymentMethodLauncherFactory googlePayPaymentMethodLauncherFactory,
      UserFacingLogger userFacingLogger) {
    // Preconditions.checkNotNullFromProvides wraps the module result, so the provides method must not return null. Any
    // check failure surfaces here, not later at the use site.
    return Preconditions.checkNotNullFromProvides(instance.providesGooglePayConfirmationDefinition(googlePayPaymentMethodLauncherFactory, userFacingLogger));
  }
}
