package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderK2 implements ViewProvider {
  public ProviderK2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderK2();
  }

  public ProviderK2(int i) {}
}
