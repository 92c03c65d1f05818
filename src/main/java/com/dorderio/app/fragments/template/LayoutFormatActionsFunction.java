/*
 * Holds one LayoutFormat and, on each no-argument call, returns
 * TemplateActions.DefaultImpls.formatActions for that same format.
 */
package com.dorderio.app.fragments.template;

import com.dorderio.app.model.LayoutFormat;

public final class LayoutFormatActionsFunction implements kotlin.jvm.functions.Function0 {
  public final LayoutFormat format;

  public LayoutFormatActionsFunction(LayoutFormat format) {
    this.format = format;
  }

  @Override
  public final Object invoke() {
    return TemplateActions.DefaultImpls.formatActions(format);
  }
}
