/*
 * Supplies the constant true that marks CreditPacksViewModel as a member of Hilt's view-model key
 * set. create() hands out a single shared instance, held lazily in InstanceHolder. get() boxes the
 * value through getTrue(), and the static isEnabled() returns the same constant without an
 * instance.
 */
package com.dorderio.app.viewmodel.credits;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata(
    "dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet"
)
@ScopeMetadata
public final class CreditPacksViewModelKeySetFactory implements Factory {
  @Override
  public Object get() {
    return getTrue();
  }

  public static CreditPacksViewModelKeySetFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean isEnabled() {
    return true;
  }

  public Boolean getTrue() {
    return true;
  }

  public static final class InstanceHolder {
    public static final CreditPacksViewModelKeySetFactory INSTANCE = new CreditPacksViewModelKeySetFactory();

    private InstanceHolder() {
    }

    public static CreditPacksViewModelKeySetFactory getInstance() {
      return INSTANCE;
    }
  }
}
