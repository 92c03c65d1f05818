package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderJ implements ViewProvider {
  public ProviderJ() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderJ();
  }

  public ProviderJ(int i) {}
}
