/*
 * Click listener that hands the clicked view to OnlineSearchBox.DefaultImpls.showSearchOptions. It
 * keeps no state of its own.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

public final class ViewClickDelegate implements View.OnClickListener { public ViewClickDelegate() {} @Override public final void onClick(View view) { OnlineSearchBox.DefaultImpls.showSearchOptions(view); } public ViewClickDelegate(int i) {} }
