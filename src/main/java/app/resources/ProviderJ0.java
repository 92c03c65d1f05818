package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderJ0 implements ViewProvider {
  public ProviderJ0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderJ0();
  }

  public ProviderJ0(int i) {}
}
