package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderC0 implements ViewProvider {
  public ProviderC0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderC0();
  }

  public ProviderC0(int i) {}
}
