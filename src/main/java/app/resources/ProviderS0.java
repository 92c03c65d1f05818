package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderS0 implements ViewProvider {
  public ProviderS0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderS0();
  }

  public ProviderS0(int i) {}
}
