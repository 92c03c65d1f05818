/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderP0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderP0 implements Function0 {
  public ProviderP0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderP0();
  }

  public ProviderP0(int i) {}
}
