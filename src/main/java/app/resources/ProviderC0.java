/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderC0() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderC0 implements Function0 {
  public ProviderC0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderC0();
  }

  public ProviderC0(int i) {}
}
