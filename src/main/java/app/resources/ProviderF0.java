/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderF0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderF0 implements Function0 {
  public ProviderF0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderF0();
  }

  public ProviderF0(int i) {}
}
