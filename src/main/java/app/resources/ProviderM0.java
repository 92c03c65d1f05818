package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderM0 implements ViewProvider {
  public ProviderM0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderM0();
  }

  public ProviderM0(int i) {}
}
