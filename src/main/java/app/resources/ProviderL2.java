/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderL2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderL2 implements Function0 {
  public ProviderL2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderL2();
  }

  public ProviderL2(int i) {}
}
