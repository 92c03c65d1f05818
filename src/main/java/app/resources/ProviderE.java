/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderE() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderE implements Function0 {
  public ProviderE() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderE();
  }

  public ProviderE(int i) {}
}
