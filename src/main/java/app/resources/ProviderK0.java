/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderK0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderK0 implements Function0 {
  public ProviderK0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderK0();
  }

  public ProviderK0(int i) {}
}
