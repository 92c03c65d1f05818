/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderE1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderE1 implements Function0 {
  public ProviderE1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderE1();
  }

  public ProviderE1(int i) {}
}
