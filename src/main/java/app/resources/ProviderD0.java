/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderD0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderD0 implements Function0 {
  public ProviderD0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderD0();
  }

  public ProviderD0(int i) {}
}
