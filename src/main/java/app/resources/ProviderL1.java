/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderL1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderL1 implements Function0 {
  public ProviderL1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderL1();
  }

  public ProviderL1(int i) {}
}
