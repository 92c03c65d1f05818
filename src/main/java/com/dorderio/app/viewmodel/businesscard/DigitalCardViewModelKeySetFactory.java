/*
 * Supplies the constant true that marks DigitalCardViewModel as a member of Hilt's view-model key
 * set. create() hands out a single shared instance, held lazily in InstanceHolder. get() boxes the
 * value through getTrue(), and the static isEnabled() returns the same constant without an
 * instance.
 */
package com.dorderio.app.viewmodel.businesscard;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata(
    "dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet"
)
@ScopeMetadata
public final class DigitalCardViewModelKeySetFactory implements Factory {
  @Override
  public Object get() {
    return getTrue();
  }

  public static DigitalCardViewModelKeySetFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean isEnabled() {
    return true;
  }

  public Boolean getTrue() {
    return true;
  }

  public static final class InstanceHolder {
    public static final DigitalCardViewModelKeySetFactory INSTANCE = new DigitalCardViewModelKeySetFactory();

    private InstanceHolder() {
    }

    public static DigitalCardViewModelKeySetFactory getInstance() {
      return INSTANCE;
    }
  }
}
