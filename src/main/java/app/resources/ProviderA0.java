/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderA0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderA0 implements Function0 {
  public ProviderA0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderA0();
  }

  public ProviderA0(int i) {}
}
