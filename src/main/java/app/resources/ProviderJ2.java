/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderJ2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderJ2 implements Function0 {
  public ProviderJ2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderJ2();
  }

  public ProviderJ2(int i) {}
}
