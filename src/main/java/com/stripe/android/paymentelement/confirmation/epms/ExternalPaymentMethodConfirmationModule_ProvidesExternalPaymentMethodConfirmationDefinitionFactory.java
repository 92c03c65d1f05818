/*
 * Builds the external payment method ConfirmationDefinition for Dagger from a stored
 * ExternalPaymentMethodConfirmationModule and an ErrorReporter obtained through its provider.
 * get() resolves the reporter and hands both to the static method, which can also be called
 * directly when the reporter is already resolved. The result is exposed under the wildcard
 * ConfirmationDefinition<?, ?, ?, ?> type, so callers see no type arguments. This class caches no
 * instance.
 */
package com.stripe.android.paymentelement.confirmation.epms;

import com.stripe.android.paymentelement.confirmation.ConfirmationDefinition;
import com.stripe.android.payments.core.analytics.ErrorReporter;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import dagger.internal.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class ExternalPaymentMethodConfirmationModule_ProvidesExternalPaymentMethodConfirmationDefinitionFactory implements Factory<ConfirmationDefinition<?, ?, ?, ?>> {
  private final ExternalPaymentMethodConfirmationModule module;

  /**
   * Read only when get() runs, so constructing the factory does not create an ErrorReporter.
   */
  private final Provider<ErrorReporter> errorReporterProvider;

  public ExternalPaymentMethodConfirmationModule_ProvidesExternalPaymentMethodConfirmationDefinitionFactory(
      ExternalPaymentMethodConfirmationModule module,
      Provider<ErrorReporter> errorReporterProvider) {
    this.module = module;
    this.errorReporterProvider = errorReporterProvider;
  }

  @Override
  public ConfirmationDefinition<?, ?, ?, ?> get() {
    // Each call fetches the reporter again and asks the module for a new definition.
    return providesExternalPaymentMethodConfirmationDefinition(module, errorReporterProvider.get());
  }

  /**
   * Called by the component with the module and the reporter provider; the constructor does
   * nothing beyond storing them.
   */
  public static ExternalPaymentMethodConfirmationModule_ProvidesExternalPaymentMethodConfirmationDefinitionFactory create(
      ExternalPaymentMethodConfirmationModule module,
      Provider<ErrorReporter> errorReporterProvider) {
    return new ExternalPaymentMethodConfirmationModule_ProvidesExternalPaymentMethodConfirmationDefinitionFactory(module, errorReporterProvider);
  }

  public static ConfirmationDefinition<?, ?, ?, ?> providesExternalPaymentMethodConfirmationDefinition(
      ExternalPaymentMethodConfirmationModule instance, ErrorReporter errorReporter) {
    // The module builds the definition, and the result goes through Preconditions.checkNotNullFromProvides before it is
    // returned.
    ConfirmationDefinition<?, ?, ?, ?> definition = instance.providesExternalPaymentMethodConfirmationDefinition(errorReporter);
    Preconditions.checkNotNullFromProvides(definition);
    return definition;
  }
}
