package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderI2 implements ViewProvider {
  public ProviderI2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderI2();
  }

  public ProviderI2(int i) {}
}
