/*
 * Implements EmbeddedConfirmationStateHolderFactory by forwarding create(CoroutineScope) to
 * EmbeddedConfirmationStateHolder_Factory.get. That method pairs the caller's scope with a
 * SavedStateHandle and an EmbeddedSelectionHolder from the graph. createFactoryProvider and create
 * build the same wrapper around the delegate and differ only in the Provider type they return.
 */
package com.stripe.android.paymentelement.embedded;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

@DaggerGenerated
public final class EmbeddedConfirmationStateHolderFactory_Impl implements EmbeddedConfirmationStateHolderFactory {
  private final EmbeddedConfirmationStateHolder_Factory delegateFactory;

  public EmbeddedConfirmationStateHolderFactory_Impl(
      EmbeddedConfirmationStateHolder_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public EmbeddedConfirmationStateHolder create(CoroutineScope coroutineScope) {
    // Every call makes a new state holder tied to the scope passed here.
    return delegateFactory.get(coroutineScope);
  }

  public static dagger.internal.Provider<EmbeddedConfirmationStateHolderFactory> createFactoryProvider(
      EmbeddedConfirmationStateHolder_Factory delegateFactory) {
    return InstanceFactory.a(new EmbeddedConfirmationStateHolderFactory_Impl(delegateFactory));
  }

  public static Provider<EmbeddedConfirmationStateHolderFactory> create(
      EmbeddedConfirmationStateHolder_Factory delegateFactory) {
    return InstanceFactory.a(new EmbeddedConfirmationStateHolderFactory_Impl(delegateFactory));
  }
}
