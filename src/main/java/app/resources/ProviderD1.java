/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderD1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderD1 implements Function0 {
  public ProviderD1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderD1();
  }

  public ProviderD1(int i) {}
}
