/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderQ1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderQ1 implements Function0 {
  public ProviderQ1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderQ1();
  }

  public ProviderQ1(int i) {}
}
