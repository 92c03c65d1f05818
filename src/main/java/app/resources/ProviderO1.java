/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderO1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderO1 implements Function0 {
  public ProviderO1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderO1();
  }

  public ProviderO1(int i) {}
}
