/*
 * Supplies the host activity's ViewModelStore, so ViewModels kept there outlive this fragment;
 * throws when detached.
 */
package com.dorderio.app.fragments.businesscard.main

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
  override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
