package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderL0 implements ViewProvider {
  public ProviderL0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderL0();
  }

  public ProviderL0(int i) {}
}
