/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderE0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderE0 implements Function0 {
  public ProviderE0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderE0();
  }

  public ProviderE0(int i) {}
}
