/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderS0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderS0 implements Function0 {
  public ProviderS0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderS0();
  }

  public ProviderS0(int i) {}
}
