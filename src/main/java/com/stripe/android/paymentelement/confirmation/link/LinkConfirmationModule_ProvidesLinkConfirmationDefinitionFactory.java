/*
 * Supplies the Link confirmation definition by resolving a LinkStore and a LinkPaymentLauncher and
 * passing them to the provides method of the LinkConfirmationModule singleton. The module is
 * reached through its INSTANCE field, so the factory holds only the two providers and create()
 * needs no module argument. Each get() builds a fresh definition.
 */
package com.stripe.android.paymentelement.confirmation.link;

import com.stripe.android.link.LinkPaymentLauncher;
import com.stripe.android.link.account.LinkStore;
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
public final class LinkConfirmationModule_ProvidesLinkConfirmationDefinitionFactory implements Factory<ConfirmationDefinition<?, ?, ?, ?>> {
  private final Provider<LinkStore> linkStoreProvider;

  private final Provider<LinkPaymentLauncher> linkPaymentLauncherProvider;

  public LinkConfirmationModule_ProvidesLinkConfirmationDefinitionFactory(
      Provider<LinkStore> linkStoreProvider,
      Provider<LinkPaymentLauncher> linkPaymentLauncherProvider) {
    this.linkStoreProvider = linkStoreProvider;
    this.linkPaymentLauncherProvider = linkPaymentLauncherProvider;
  }

  @Override
  public ConfirmationDefinition<?, ?, ?, ?> get() {
    // The store is resolved before the launcher. Neither value is kept, so a later call resolves
    // both again.
    return providesLinkConfirmationDefinition(linkStoreProvider.get(), linkPaymentLauncherProvider.get());
  }

  /**
   * Wraps the providers without resolving them; every lookup is left until get().
   */
  public static LinkConfirmationModule_ProvidesLinkConfirmationDefinitionFactory create(
      Provider<LinkStore> linkStoreProvider,
      Provider<LinkPaymentLauncher> linkPaymentLauncherProvider) {
    return new LinkConfirmationModule_ProvidesLinkConfirmationDefinitionFactory(linkStoreProvider, linkPaymentLauncherProvider);
  }

  public static ConfirmationDefinition<?, ?, ?, ?> providesLinkConfirmationDefinition(
      LinkStore linkStore, LinkPaymentLauncher linkPaymentLauncher) {
    // The result passes through Preconditions.checkNotNullFromProvides, so the singleton module's provides method must
    // return a non-null definition.
    return Preconditions.checkNotNullFromProvides(LinkConfirmationModule.INSTANCE.providesLinkConfirmationDefinition(linkStore, linkPaymentLauncher));
  }
}
