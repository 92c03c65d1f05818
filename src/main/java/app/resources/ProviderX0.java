/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderX0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderX0 implements Function0 {
  public ProviderX0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderX0();
  }

  public ProviderX0(int i) {}
}
