/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderB0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderB0 implements Function0 {
  public ProviderB0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderB0();
  }

  public ProviderB0(int i) {}
}
