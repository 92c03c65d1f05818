/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderH0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderH0 implements Function0 {
  public ProviderH0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderH0();
  }

  public ProviderH0(int i) {}
}
