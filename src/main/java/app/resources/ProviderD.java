/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderD() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderD implements Function0 {
  public ProviderD() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderD();
  }

  public ProviderD(int i) {}
}
