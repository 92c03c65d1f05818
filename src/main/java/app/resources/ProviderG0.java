/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderG0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderG0 implements Function0 {
  public ProviderG0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderG0();
  }

  public ProviderG0(int i) {}
}
