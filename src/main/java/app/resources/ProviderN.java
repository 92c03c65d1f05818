package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderN implements ViewProvider {
  public ProviderN() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderN();
  }

  public ProviderN(int i) {}
}
