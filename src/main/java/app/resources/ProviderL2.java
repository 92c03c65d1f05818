package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderL2 implements ViewProvider {
  public ProviderL2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderL2();
  }

  public ProviderL2(int i) {}
}
