/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderV0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderV0 implements Function0 {
  public ProviderV0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderV0();
  }

  public ProviderV0(int i) {}
}
