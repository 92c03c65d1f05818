// Stand-in for moko-mvvm's Compose helpers (dev.icerock.moko:mvvm-compose, not served here): hands on to the served androidx lifecycle-viewmodel-compose.
package dev.icerock.moko.mvvm.compose

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.reflect.KClass

class ViewModelFactory<T : ViewModel>(private val block: () -> T) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: KClass<VM>, extras: CreationExtras): VM = block() as VM
}

fun <T : ViewModel> viewModelFactory(block: () -> T): ViewModelFactory<T> = ViewModelFactory(block)

@Composable
inline fun <reified T : ViewModel> getViewModel(key: Any, factory: ViewModelFactory<T>): T =
    viewModel(modelClass = T::class, key = key.toString(), factory = factory)
