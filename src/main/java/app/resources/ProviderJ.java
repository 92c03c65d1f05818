/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderJ() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderJ implements Function0 {
  public ProviderJ() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderJ();
  }

  public ProviderJ(int i) {}
}
