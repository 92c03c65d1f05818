/*
 * Supplies the constant true that marks CardLoginViewModel as a member of Hilt's view-model key
 * set. create() returns one shared instance, held lazily in InstanceHolder. get() boxes the value
 * through getTrue(), while the static isEnabled() gives the same constant without needing an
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
public final class CardLoginViewModelKeySetFactory implements Factory {
  @Override
  public Object get() {
    return getTrue();
  }

  public static CardLoginViewModelKeySetFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean isEnabled() {
    return true;
  }

  public Boolean getTrue() {
    return true;
  }

  public static final class InstanceHolder {
    public static final CardLoginViewModelKeySetFactory INSTANCE = new CardLoginViewModelKeySetFactory();

    private InstanceHolder() {
    }

    public static CardLoginViewModelKeySetFactory getInstance() {
      return INSTANCE;
    }
  }
}
