package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderG implements ViewProvider {
  public ProviderG() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderG();
  }

  public ProviderG(int i) {}
}
