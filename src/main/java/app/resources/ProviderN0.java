package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderN0 implements ViewProvider {
  public ProviderN0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderN0();
  }

  public ProviderN0(int i) {}
}
