/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderM1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderM1 implements Function0 {
  public ProviderM1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderM1();
  }

  public ProviderM1(int i) {}
}
