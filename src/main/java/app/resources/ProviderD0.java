package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderD0 implements ViewProvider {
  public ProviderD0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderD0();
  }

  public ProviderD0(int i) {}
}
