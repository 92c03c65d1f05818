package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderT1 implements ViewProvider {
  public ProviderT1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderT1();
  }

  public ProviderT1(int i) {}
}
