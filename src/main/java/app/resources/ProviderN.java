/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderN() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderN implements Function0 {
  public ProviderN() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderN();
  }

  public ProviderN(int i) {}
}
