/*
 * Supplies the IntegrityRequestManager binding to Dagger. It resolves the Application from its
 * provider and hands it to the provides method on the module's companion object. get() is the path
 * used through the Factory interface, create() builds the factory for the component to hold, and
 * both end in the static method. This class keeps no cache, so each get() call asks the companion
 * again.
 */
package com.stripe.android.link.injection;

import android.app.Application;

import com.stripe.attestation.IntegrityRequestManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import dagger.internal.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("com.stripe.android.link.injection.NativeLinkScope")
public final class NativeLinkModule_Companion_ProvidesIntegrityStandardRequestManagerFactory implements Factory<IntegrityRequestManager> {
  /**
   * Resolved inside get() rather than in the constructor, so the Application is only looked up
   * when a manager is actually requested.
   */
  private final Provider<Application> contextProvider;

  public NativeLinkModule_Companion_ProvidesIntegrityStandardRequestManagerFactory(
      Provider<Application> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IntegrityRequestManager get() {
    return providesIntegrityStandardRequestManager(contextProvider.get());
  }

  public static NativeLinkModule_Companion_ProvidesIntegrityStandardRequestManagerFactory create(
      Provider<Application> contextProvider) {
    return new NativeLinkModule_Companion_ProvidesIntegrityStandardRequestManagerFactory(contextProvider);
  }

  /**
   * Static so the component can call it directly with a ready Application and skip the factory
   * instance. The result goes through Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static IntegrityRequestManager providesIntegrityStandardRequestManager(Application context) {
    // The Kotlin companion object is reached through its static Companion field, so no module
    // instance is stored or passed in, unlike the factories for class-based modules.
    IntegrityRequestManager manager = NativeLinkModule.Companion.providesIntegrityStandardRequestManager(context);
    Preconditions.checkNotNullFromProvides(manager);
    return manager;
  }
}
