/*
 * Stateless click listener that forwards the clicked view to
 * Templates.FooterViewHolder.handleClick; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.template;

import android.view.View;

public final class TemplatesSecondClickListener implements View.OnClickListener {
  public TemplatesSecondClickListener() {}

  @Override
  public final void onClick(View view) {
    Templates.FooterViewHolder.handleClick(view);
  }

  public TemplatesSecondClickListener(int i) {}
}
