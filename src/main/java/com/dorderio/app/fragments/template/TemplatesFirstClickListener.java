/*
 * Stateless click listener that forwards the clicked view to
 * Templates.HeaderViewHolder.handleClick; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.template;

import android.view.View;

public final class TemplatesFirstClickListener implements View.OnClickListener {
  public TemplatesFirstClickListener() {}

  @Override
  public final void onClick(View view) {
    Templates.HeaderViewHolder.handleClick(view);
  }

  public TemplatesFirstClickListener(int i) {}
}
