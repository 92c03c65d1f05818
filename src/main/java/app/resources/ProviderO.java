package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderO implements ViewProvider {
  public ProviderO() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderO();
  }

  public ProviderO(int i) {}
}
