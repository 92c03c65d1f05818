package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderM1 implements ViewProvider {
  public ProviderM1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderM1();
  }

  public ProviderM1(int i) {}
}
