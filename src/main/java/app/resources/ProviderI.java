/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderI() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderI implements Function0 {
  public ProviderI() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderI();
  }

  public ProviderI(int i) {}
}
