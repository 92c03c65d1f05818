/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderL0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderL0 implements Function0 {
  public ProviderL0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderL0();
  }

  public ProviderL0(int i) {}
}
