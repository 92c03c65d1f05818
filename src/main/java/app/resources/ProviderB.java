/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderB() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderB implements Function0 {
  public ProviderB() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderB();
  }

  public ProviderB(int i) {}
}
