/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderF2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderF2 implements Function0 {
  public ProviderF2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderF2();
  }

  public ProviderF2(int i) {}
}
