package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.viewmodel.Viewer
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.AdaptedFunctionReference
import kotlin.jvm.internal.Lambda

class ViewerActivity : BaseActivity() {

    private fun updateToolbar(state: Viewer.State) {
    }

    /**
     * Each TypeToken subclass captures its type argument at runtime so Gson can read the full
     * generic type.
     */
    class RestrictedTemplateToken : TypeToken<RestrictedTemplate>()

    class AnyTypeToken1 : TypeToken<Any>()
    class AnyTypeToken2 : TypeToken<Any>()
    class AnyTypeToken3 : TypeToken<Any>()

    class LayoutFormatToken : TypeToken<LayoutFormat>()
    class RestrictedTemplateToken2 : TypeToken<RestrictedTemplate>()
    class AnyTypeToken4 : TypeToken<Any>()
    class DesignTemplateToken : TypeToken<DesignTemplate>()
    class AnyTypeToken5 : TypeToken<Any>()

    /**
     * Looks the view up on every call rather than caching it, so a view replaced after
     * setContentView is still found; findViewById may return null if the id is absent.
     */
    class ActivityViewProvider1(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider2(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider3(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider4(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider5(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider6(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider7(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider8(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider9(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class DefaultViewModelFactoryProvider(
        private val activity: ComponentActivity
    ) : Lambda<ViewModelProvider.Factory>(0), () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ViewModelStoreProvider(
        private val activity: ComponentActivity
    ) : Lambda<ViewModelStore>(0), () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class CreationExtrasProvider(
        private val extrasProducer: (() -> CreationExtras)?,
        private val activity: ComponentActivity
    ) : Lambda<CreationExtras>(0), () -> CreationExtras {
        /**
         * A supplied extras producer takes precedence; the activity defaults are used only when
         * the producer is null or returns null.
         */
        override fun invoke(): CreationExtras {
            return extrasProducer?.invoke()
                ?: activity.defaultViewModelCreationExtras
        }
    }

    /**
     * Bound reference to updateToolbar on the receiver, typed as a suspend function so it can be
     * passed where a suspending state collector is expected; the receiver must be a ViewerActivity
     * or invoke throws ClassCastException.
     */
    internal class UpdateToolbarFunction(receiver: Any?) :
        AdaptedFunctionReference(
            2, receiver, ViewerActivity::class.java, "updateToolbar",
            "updateToolbar(Lcom/dorderio/app/viewmodel/Viewer\$State;)V", 4
        ),
        suspend (Viewer.State) -> Unit {
            /**
             * Calling the non-suspending updateToolbar from this suspend invoke never suspends.
             */
            override suspend fun invoke(state: Viewer.State) =
                (receiver as ViewerActivity).updateToolbar(state)
            }

    class ActivityViewProvider10(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider11(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider12(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider13(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider14(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }
}
