package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderH1 implements ViewProvider {
  public ProviderH1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderH1();
  }

  public ProviderH1(int i) {}
}
