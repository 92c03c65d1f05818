/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderK1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderK1 implements Function0 {
  public ProviderK1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderK1();
  }

  public ProviderK1(int i) {}
}
