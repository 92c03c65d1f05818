/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderA1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderA1 implements Function0 {
  public ProviderA1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderA1();
  }

  public ProviderA1(int i) {}
}
