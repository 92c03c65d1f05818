/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderU1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderU1 implements Function0 {
  public ProviderU1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderU1();
  }

  public ProviderU1(int i) {}
}
