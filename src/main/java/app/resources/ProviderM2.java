package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderM2 implements ViewProvider {
  public ProviderM2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderM2();
  }

  public ProviderM2(int i) {}
}
