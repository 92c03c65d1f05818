/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderP1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderP1 implements Function0 {
  public ProviderP1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderP1();
  }

  public ProviderP1(int i) {}
}
