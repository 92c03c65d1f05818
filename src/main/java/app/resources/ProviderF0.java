package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderF0 implements ViewProvider {
  public ProviderF0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderF0();
  }

  public ProviderF0(int i) {}
}
