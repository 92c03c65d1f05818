package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderQ implements ViewProvider {
  public ProviderQ() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderQ();
  }

  public ProviderQ(int i) {}
}
