package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderH2 implements ViewProvider {
  public ProviderH2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderH2();
  }

  public ProviderH2(int i) {}
}
