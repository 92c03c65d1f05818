/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderV() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderV implements Function0 {
  public ProviderV() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderV();
  }

  public ProviderV(int i) {}
}
