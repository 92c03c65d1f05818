/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderF1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderF1 implements Function0 {
  public ProviderF1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderF1();
  }

  public ProviderF1(int i) {}
}
