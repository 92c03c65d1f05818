/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderJ1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderJ1 implements Function0 {
  public ProviderJ1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderJ1();
  }

  public ProviderJ1(int i) {}
}
