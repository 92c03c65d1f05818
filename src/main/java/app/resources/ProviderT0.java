package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderT0 implements ViewProvider {
  public ProviderT0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderT0();
  }

  public ProviderT0(int i) {}
}
