package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderP1 implements ViewProvider {
  public ProviderP1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderP1();
  }

  public ProviderP1(int i) {}
}
