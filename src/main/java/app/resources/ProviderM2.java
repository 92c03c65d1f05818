/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderM2() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderM2 implements Function0 {
  public ProviderM2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderM2();
  }

  public ProviderM2(int i) {}
}
