/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderX1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderX1 implements Function0 {
  public ProviderX1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderX1();
  }

  public ProviderX1(int i) {}
}
