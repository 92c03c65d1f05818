package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderC implements ViewProvider {
  public ProviderC() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderC();
  }

  public ProviderC(int i) {}
}
