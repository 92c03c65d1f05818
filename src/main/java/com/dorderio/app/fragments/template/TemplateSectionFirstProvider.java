package com.dorderio.app.fragments.template;

/**
 * Supplier that delegates to TemplateSection.provideFirst every time it is called.
 */
public final class TemplateSectionFirstProvider implements yb.a_2 {
  public TemplateSectionFirstProvider() {}

  @Override
  public final Object invoke() {
    return TemplateSection.provideFirst();
  }

  public TemplateSectionFirstProvider(int i) {}
}
