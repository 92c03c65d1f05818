/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderA() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderA implements Function0 {
  public ProviderA() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderA();
  }

  public ProviderA(int i) {}
}
