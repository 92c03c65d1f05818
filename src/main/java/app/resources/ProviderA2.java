/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderA2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderA2 implements Function0 {
  public ProviderA2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderA2();
  }

  public ProviderA2(int i) {}
}
