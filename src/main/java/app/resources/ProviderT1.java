/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderT1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderT1 implements Function0 {
  public ProviderT1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderT1();
  }

  public ProviderT1(int i) {}
}
