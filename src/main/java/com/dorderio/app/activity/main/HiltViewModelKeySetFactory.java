/*
 * Supplies the Boolean true for a Hilt view model key-set binding. create returns one shared
 * instance held in KeySetInstanceHolder. get always answers with isEnabled, which is the constant
 * true.
 */
package com.dorderio.app.activity.main;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata("dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class HiltViewModelKeySetFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return isEnabled();
  }

  public static HiltViewModelKeySetFactory create() {
    return KeySetInstanceHolder.INSTANCE;
  }

  public static boolean isEnabled() {
    return true;
  }

  // The instance is created when this holder class is first initialized, which happens the first
  // time create reads INSTANCE.
  public static final class KeySetInstanceHolder {
    public static final HiltViewModelKeySetFactory INSTANCE = new HiltViewModelKeySetFactory();

    private KeySetInstanceHolder() {
    }
  }
}
