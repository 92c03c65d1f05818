/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderT0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderT0 implements Function0 {
  public ProviderT0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderT0();
  }

  public ProviderT0(int i) {}
}
