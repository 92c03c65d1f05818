/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderK2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderK2 implements Function0 {
  public ProviderK2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderK2();
  }

  public ProviderK2(int i) {}
}
