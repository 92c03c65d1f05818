package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderV0 implements ViewProvider {
  public ProviderV0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderV0();
  }

  public ProviderV0(int i) {}
}
