/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderH() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderH implements Function0 {
  public ProviderH() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderH();
  }

  public ProviderH(int i) {}
}
