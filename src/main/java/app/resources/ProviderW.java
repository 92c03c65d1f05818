/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderW() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderW implements Function0 {
  public ProviderW() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderW();
  }

  public ProviderW(int i) {}
}
