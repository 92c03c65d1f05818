/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderZ0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderZ0 implements Function0 {
  public ProviderZ0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderZ0();
  }

  public ProviderZ0(int i) {}
}
