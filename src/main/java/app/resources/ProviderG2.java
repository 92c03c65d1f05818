/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderG2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderG2 implements Function0 {
  public ProviderG2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderG2();
  }

  public ProviderG2(int i) {}
}
