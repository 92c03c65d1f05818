/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderR() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderR implements Function0 {
  public ProviderR() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderR();
  }

  public ProviderR(int i) {}
}
