/*
 * Kotlin Function0 whose invoke returns ResourceAccessors.valueForProviderG1() on every call;
 * neither constructor stores anything.
 */
package app.resources;

import kotlin.jvm.functions.Function0;

public final class ProviderG1 implements Function0 {
  public ProviderG1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderG1();
  }

  public ProviderG1(int i) {}
}
