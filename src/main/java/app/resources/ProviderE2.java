/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderE2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderE2 implements Function0 {
  public ProviderE2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderE2();
  }

  public ProviderE2(int i) {}
}
