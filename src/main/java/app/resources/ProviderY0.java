/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderY0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderY0 implements Function0 {
  public ProviderY0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderY0();
  }

  public ProviderY0(int i) {}
}
