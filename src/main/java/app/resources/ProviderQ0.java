package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderQ0 implements ViewProvider {
  public ProviderQ0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderQ0();
  }

  public ProviderQ0(int i) {}
}
