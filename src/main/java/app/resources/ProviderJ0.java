/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderJ0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderJ0 implements Function0 {
  public ProviderJ0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderJ0();
  }

  public ProviderJ0(int i) {}
}
