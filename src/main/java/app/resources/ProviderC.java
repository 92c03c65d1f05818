/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderC() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderC implements Function0 {
  public ProviderC() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderC();
  }

  public ProviderC(int i) {}
}
