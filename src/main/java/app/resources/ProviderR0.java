/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderR0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderR0 implements Function0 {
  public ProviderR0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderR0();
  }

  public ProviderR0(int i) {}
}
