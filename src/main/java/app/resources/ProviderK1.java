package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderK1 implements ViewProvider {
  public ProviderK1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderK1();
  }

  public ProviderK1(int i) {}
}
