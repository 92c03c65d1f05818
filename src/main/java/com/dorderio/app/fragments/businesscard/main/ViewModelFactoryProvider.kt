/*
 * Supplies the host activity's default ViewModel factory; requireActivity throws when the fragment
 * is not attached.
 */
package com.dorderio.app.fragments.businesscard.main

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
