package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderH implements ViewProvider {
  public ProviderH() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderH();
  }

  public ProviderH(int i) {}
}
