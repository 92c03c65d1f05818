package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderI0 implements ViewProvider {
  public ProviderI0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderI0();
  }

  public ProviderI0(int i) {}
}
