/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderR1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderR1 implements Function0 {
  public ProviderR1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderR1();
  }

  public ProviderR1(int i) {}
}
