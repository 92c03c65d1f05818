/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderY1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderY1 implements Function0 {
  public ProviderY1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderY1();
  }

  public ProviderY1(int i) {}
}
