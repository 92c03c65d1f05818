package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderL1 implements ViewProvider {
  public ProviderL1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderL1();
  }

  public ProviderL1(int i) {}
}
