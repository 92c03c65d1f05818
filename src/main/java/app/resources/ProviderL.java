/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderL() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderL implements Function0 {
  public ProviderL() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderL();
  }

  public ProviderL(int i) {}
}
