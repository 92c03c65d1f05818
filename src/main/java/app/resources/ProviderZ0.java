package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderZ0 implements ViewProvider {
  public ProviderZ0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderZ0();
  }

  public ProviderZ0(int i) {}
}
