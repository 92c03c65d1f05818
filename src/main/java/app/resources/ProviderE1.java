package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderE1 implements ViewProvider {
  public ProviderE1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderE1();
  }

  public ProviderE1(int i) {}
}
