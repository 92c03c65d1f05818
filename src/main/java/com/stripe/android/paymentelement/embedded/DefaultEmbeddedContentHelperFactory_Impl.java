/*
 * Implements the DefaultEmbeddedContentHelperFactory interface by forwarding
 * create(CoroutineScope) to DefaultEmbeddedContentHelper_Factory.get, which combines the caller's
 * scope with the dependencies that factory resolves itself. The two static methods build the same
 * wrapper; they differ only in whether they return dagger.internal.Provider or
 * javax.inject.Provider.
 */
package com.stripe.android.paymentelement.embedded;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

@DaggerGenerated
public final class DefaultEmbeddedContentHelperFactory_Impl implements DefaultEmbeddedContentHelperFactory {
  private final DefaultEmbeddedContentHelper_Factory delegateFactory;

  public DefaultEmbeddedContentHelperFactory_Impl(
      DefaultEmbeddedContentHelper_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public DefaultEmbeddedContentHelper create(CoroutineScope coroutineScope) {
    // The scope comes from the caller at runtime, not from the graph.
    return delegateFactory.get(coroutineScope);
  }

  public static dagger.internal.Provider<DefaultEmbeddedContentHelperFactory> createFactoryProvider(
      DefaultEmbeddedContentHelper_Factory delegateFactory) {
    return InstanceFactory.a(new DefaultEmbeddedContentHelperFactory_Impl(delegateFactory));
  }

  public static Provider<DefaultEmbeddedContentHelperFactory> create(
      DefaultEmbeddedContentHelper_Factory delegateFactory) {
    return InstanceFactory.a(new DefaultEmbeddedContentHelperFactory_Impl(delegateFactory));
  }
}
