/*
 * Builds DefaultEmbeddedSheetLauncher objects from two runtime arguments, an ActivityResultCaller
 * and a LifecycleOwner, plus an EmbeddedSelectionHolder and a CustomerStateHolder taken from
 * providers. It does not implement Factory, because get needs those runtime arguments.
 * DefaultEmbeddedSheetLauncherFactory_Impl exposes it through the factory interface.
 */
package com.stripe.android.paymentelement.embedded;

import androidx.activity.result.ActivityResultCaller;
import androidx.lifecycle.LifecycleOwner;

import com.stripe.android.paymentsheet.CustomerStateHolder;

import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class DefaultEmbeddedSheetLauncher_Factory {
  private final Provider<EmbeddedSelectionHolder> selectionHolderProvider;

  private final Provider<CustomerStateHolder> customerStateHolderProvider;

  public DefaultEmbeddedSheetLauncher_Factory(
      Provider<EmbeddedSelectionHolder> selectionHolderProvider,
      Provider<CustomerStateHolder> customerStateHolderProvider) {
    this.selectionHolderProvider = selectionHolderProvider;
    this.customerStateHolderProvider = customerStateHolderProvider;
  }

  public DefaultEmbeddedSheetLauncher get(ActivityResultCaller activityResultCaller,
      LifecycleOwner lifecycleOwner) {
    // The caller's two arguments come first, matching the constructor order, followed by the
    // holders resolved at this moment. Both holder providers are queried on every call.
    return newInstance(activityResultCaller, lifecycleOwner, selectionHolderProvider.get(), customerStateHolderProvider.get());
  }

  public static DefaultEmbeddedSheetLauncher_Factory create(
      Provider<EmbeddedSelectionHolder> selectionHolderProvider,
      Provider<CustomerStateHolder> customerStateHolderProvider) {
    return new DefaultEmbeddedSheetLauncher_Factory(selectionHolderProvider, customerStateHolderProvider);
  }

  /**
   * Direct construction path for when every argument is already in hand; get() also ends here.
   */
  public static DefaultEmbeddedSheetLauncher newInstance(ActivityResultCaller activityResultCaller,
      LifecycleOwner lifecycleOwner, EmbeddedSelectionHolder selectionHolder,
      CustomerStateHolder customerStateHolder) {
    return new DefaultEmbeddedSheetLauncher(activityResultCaller, lifecycleOwner, selectionHolder, customerStateHolder);
  }
}
