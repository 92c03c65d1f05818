/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderU0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderU0 implements Function0 {
  public ProviderU0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderU0();
  }

  public ProviderU0(int i) {}
}
