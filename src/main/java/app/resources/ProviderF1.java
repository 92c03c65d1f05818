package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderF1 implements ViewProvider {
  public ProviderF1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderF1();
  }

  public ProviderF1(int i) {}
}
