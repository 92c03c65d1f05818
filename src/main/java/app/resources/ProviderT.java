/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderT() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderT implements Function0 {
  public ProviderT() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderT();
  }

  public ProviderT(int i) {}
}
