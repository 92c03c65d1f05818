/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderC2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderC2 implements Function0 {
  public ProviderC2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderC2();
  }

  public ProviderC2(int i) {}
}
