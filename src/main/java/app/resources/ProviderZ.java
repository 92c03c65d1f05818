/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderZ() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderZ implements Function0 {
  public ProviderZ() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderZ();
  }

  public ProviderZ(int i) {}
}
