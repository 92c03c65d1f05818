/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderB1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderB1 implements Function0 {
  public ProviderB1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderB1();
  }

  public ProviderB1(int i) {}
}
