package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderB0 implements ViewProvider {
  public ProviderB0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderB0();
  }

  public ProviderB0(int i) {}
}
