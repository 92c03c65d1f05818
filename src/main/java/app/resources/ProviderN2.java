/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderN2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderN2 implements Function0 {
  public ProviderN2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderN2();
  }

  public ProviderN2(int i) {}
}
