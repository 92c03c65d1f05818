package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderW1 implements ViewProvider {
  public ProviderW1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderW1();
  }

  public ProviderW1(int i) {}
}
