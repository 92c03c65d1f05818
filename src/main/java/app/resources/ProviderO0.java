package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderO0 implements ViewProvider {
  public ProviderO0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderO0();
  }

  public ProviderO0(int i) {}
}
