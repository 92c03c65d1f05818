package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderR0 implements ViewProvider {
  public ProviderR0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderR0();
  }

  public ProviderR0(int i) {}
}
