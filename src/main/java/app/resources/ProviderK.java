/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderK() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderK implements Function0 {
  public ProviderK() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderK();
  }

  public ProviderK(int i) {}
}
