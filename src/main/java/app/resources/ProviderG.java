/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderG() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderG implements Function0 {
  public ProviderG() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderG();
  }

  public ProviderG(int i) {}
}
