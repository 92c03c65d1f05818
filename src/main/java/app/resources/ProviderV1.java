/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderV1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderV1 implements Function0 {
  public ProviderV1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderV1();
  }

  public ProviderV1(int i) {}
}
