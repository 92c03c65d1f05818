/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderN1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderN1 implements Function0 {
  public ProviderN1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderN1();
  }

  public ProviderN1(int i) {}
}
