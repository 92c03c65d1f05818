/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderH2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderH2 implements Function0 {
  public ProviderH2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderH2();
  }

  public ProviderH2(int i) {}
}
