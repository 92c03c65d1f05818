/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderF() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderF implements Function0 {
  public ProviderF() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderF();
  }

  public ProviderF(int i) {}
}
