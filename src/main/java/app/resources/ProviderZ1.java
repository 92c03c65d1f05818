/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderZ1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderZ1 implements Function0 {
  public ProviderZ1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderZ1();
  }

  public ProviderZ1(int i) {}
}
