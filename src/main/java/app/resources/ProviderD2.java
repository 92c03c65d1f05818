/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderD2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderD2 implements Function0 {
  public ProviderD2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderD2();
  }

  public ProviderD2(int i) {}
}
