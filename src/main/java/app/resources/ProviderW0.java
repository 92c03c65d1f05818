/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderW0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderW0 implements Function0 {
  public ProviderW0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderW0();
  }

  public ProviderW0(int i) {}
}
