/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderN0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderN0 implements Function0 {
  public ProviderN0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderN0();
  }

  public ProviderN0(int i) {}
}
