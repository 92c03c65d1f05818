/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderI1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderI1 implements Function0 {
  public ProviderI1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderI1();
  }

  public ProviderI1(int i) {}
}
