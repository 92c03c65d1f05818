package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderY1 implements ViewProvider {
  public ProviderY1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderY1();
  }

  public ProviderY1(int i) {}
}
