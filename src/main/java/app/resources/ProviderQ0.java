/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderQ0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderQ0 implements Function0 {
  public ProviderQ0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderQ0();
  }

  public ProviderQ0(int i) {}
}
