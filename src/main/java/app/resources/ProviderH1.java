/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderH1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderH1 implements Function0 {
  public ProviderH1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderH1();
  }

  public ProviderH1(int i) {}
}
