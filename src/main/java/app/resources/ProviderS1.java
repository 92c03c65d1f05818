/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderS1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderS1 implements Function0 {
  public ProviderS1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderS1();
  }

  public ProviderS1(int i) {}
}
