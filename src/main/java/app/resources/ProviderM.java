/*
 * Kotlin Function0 whose invoke returns DrawableRegistry.valueForProviderM() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderM implements Function0 {
  public ProviderM() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderM();
  }

  public ProviderM(int i) {}
}
