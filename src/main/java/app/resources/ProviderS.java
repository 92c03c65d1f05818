/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderS() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderS implements Function0 {
  public ProviderS() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderS();
  }

  public ProviderS(int i) {}
}
