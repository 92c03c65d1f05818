/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderW1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderW1 implements Function0 {
  public ProviderW1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderW1();
  }

  public ProviderW1(int i) {}
}
