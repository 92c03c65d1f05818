package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderQ1 implements ViewProvider {
  public ProviderQ1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderQ1();
  }

  public ProviderQ1(int i) {}
}
