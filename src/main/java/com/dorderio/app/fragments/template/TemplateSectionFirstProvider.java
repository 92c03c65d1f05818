/*
 * Stateless no-argument function that returns TemplateSection.provideFirst() on each call; the int
 * constructor ignores its argument.
 */
package com.dorderio.app.fragments.template;

public final class TemplateSectionFirstProvider implements kotlin.jvm.functions.Function0 {
  public TemplateSectionFirstProvider() {}

  @Override
  public final Object invoke() {
    return TemplateSection.provideFirst();
  }

  public TemplateSectionFirstProvider(int i) {}
}
