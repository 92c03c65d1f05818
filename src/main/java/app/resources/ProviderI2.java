/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderI2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderI2 implements Function0 {
  public ProviderI2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderI2();
  }

  public ProviderI2(int i) {}
}
