/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderO() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderO implements Function0 {
  public ProviderO() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderO();
  }

  public ProviderO(int i) {}
}
