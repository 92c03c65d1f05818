/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderM0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderM0 implements Function0 {
  public ProviderM0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderM0();
  }

  public ProviderM0(int i) {}
}
