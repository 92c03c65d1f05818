package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderH0 implements ViewProvider {
  public ProviderH0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderH0();
  }

  public ProviderH0(int i) {}
}
