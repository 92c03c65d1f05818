/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderI0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderI0 implements Function0 {
  public ProviderI0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderI0();
  }

  public ProviderI0(int i) {}
}
