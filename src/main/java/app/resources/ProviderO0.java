/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderO0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderO0 implements Function0 {
  public ProviderO0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderO0();
  }

  public ProviderO0(int i) {}
}
