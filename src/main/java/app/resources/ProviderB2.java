/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderB2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderB2 implements Function0 {
  public ProviderB2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderB2();
  }

  public ProviderB2(int i) {}
}
