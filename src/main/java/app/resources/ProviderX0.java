package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderX0 implements ViewProvider {
  public ProviderX0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderX0();
  }

  public ProviderX0(int i) {}
}
