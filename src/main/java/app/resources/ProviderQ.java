/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderQ() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderQ implements Function0 {
  public ProviderQ() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderQ();
  }

  public ProviderQ(int i) {}
}
