/*
 * Implements DefaultEmbeddedSheetLauncherFactory by forwarding create to
 * DefaultEmbeddedSheetLauncher_Factory.get. The activity result caller and lifecycle owner
 * supplied at runtime are combined there with the selection and customer state holders that the
 * delegate resolves from the graph. Both static methods wrap a new instance of this class in the
 * same way and differ only in the Provider type they declare.
 */
package com.stripe.android.paymentelement.embedded;

import androidx.activity.result.ActivityResultCaller;
import androidx.lifecycle.LifecycleOwner;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

@DaggerGenerated
public final class DefaultEmbeddedSheetLauncherFactory_Impl implements DefaultEmbeddedSheetLauncherFactory {
  private final DefaultEmbeddedSheetLauncher_Factory delegateFactory;

  public DefaultEmbeddedSheetLauncherFactory_Impl(
      DefaultEmbeddedSheetLauncher_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public DefaultEmbeddedSheetLauncher create(ActivityResultCaller activityResultCaller,
      LifecycleOwner lifecycleOwner) {
    return delegateFactory.get(activityResultCaller, lifecycleOwner);
  }

  public static dagger.internal.Provider<DefaultEmbeddedSheetLauncherFactory> createFactoryProvider(
      DefaultEmbeddedSheetLauncher_Factory delegateFactory) {
    return InstanceFactory.a(new DefaultEmbeddedSheetLauncherFactory_Impl(delegateFactory));
  }

  public static Provider<DefaultEmbeddedSheetLauncherFactory> create(
      DefaultEmbeddedSheetLauncher_Factory delegateFactory) {
    return InstanceFactory.a(new DefaultEmbeddedSheetLauncherFactory_Impl(delegateFactory));
  }
}
