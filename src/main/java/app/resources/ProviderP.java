/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderP() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderP implements Function0 {
  public ProviderP() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderP();
  }

  public ProviderP(int i) {}
}
