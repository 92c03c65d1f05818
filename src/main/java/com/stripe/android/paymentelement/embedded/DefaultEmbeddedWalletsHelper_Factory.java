/*
 * Produces DefaultEmbeddedWalletsHelper objects, each wrapping the LinkHandler obtained from the
 * single provider this factory holds. create() stores the provider, and get() resolves it and
 * calls newInstance. newInstance is the plain constructor call for callers that already have a
 * LinkHandler.
 */
package com.stripe.android.paymentelement.embedded;

import com.stripe.android.paymentsheet.LinkHandler;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class DefaultEmbeddedWalletsHelper_Factory implements Factory<DefaultEmbeddedWalletsHelper> {
  private final Provider<LinkHandler> linkHandlerProvider;

  public DefaultEmbeddedWalletsHelper_Factory(
      Provider<LinkHandler> linkHandlerProvider) {
    this.linkHandlerProvider = linkHandlerProvider;
  }

  @Override
  public DefaultEmbeddedWalletsHelper get() {
    // The handler is fetched on each call; whether helpers share one depends on the LinkHandler
    // binding's scope.
    return newInstance(linkHandlerProvider.get());
  }

  public static DefaultEmbeddedWalletsHelper_Factory create(
      Provider<LinkHandler> linkHandlerProvider) {
    return new DefaultEmbeddedWalletsHelper_Factory(linkHandlerProvider);
  }

  public static DefaultEmbeddedWalletsHelper newInstance(LinkHandler linkHandler) {
    return new DefaultEmbeddedWalletsHelper(linkHandler);
  }
}
