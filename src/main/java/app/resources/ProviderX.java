/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderX() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderX implements Function0 {
  public ProviderX() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderX();
  }

  public ProviderX(int i) {}
}
