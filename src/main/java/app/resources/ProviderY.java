/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderY() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderY implements Function0 {
  public ProviderY() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderY();
  }

  public ProviderY(int i) {}
}
