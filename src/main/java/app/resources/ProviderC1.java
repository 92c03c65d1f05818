/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderC1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderC1 implements Function0 {
  public ProviderC1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderC1();
  }

  public ProviderC1(int i) {}
}
