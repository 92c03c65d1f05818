package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderL implements ViewProvider {
  public ProviderL() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderL();
  }

  public ProviderL(int i) {}
}
