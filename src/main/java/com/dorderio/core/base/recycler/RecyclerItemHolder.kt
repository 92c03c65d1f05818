package com.dorderio.core.base.recycler

import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.onLaidOutInside
import com.squareup.picasso.RequestCreator
import java.io.File
import java.lang.ref.WeakReference

/**
 * Base holder that ties a view to a Recycler; when holdsItem is false the view is treated as a
 * header or footer slot and gets no click listeners of its own.
 */
abstract class RecyclerItemHolder<T>(recycler: Recycler<T>?, view: View, open val holdsItem: Boolean = true) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {

    /**
     * Held weakly so a recycled or cached holder does not keep the Recycler and its fragment
     * reachable; every use must cope with it reading null.
     */
    private var recyclerRef: WeakReference<Recycler<T>?> = WeakReference(recycler)

    private var nestedRecycler: BaseRecycler<*>? = null

    init {
        if (holdsItem) {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }
    }

    var recycler: Recycler<T>?
        get() = recyclerRef.get()
        set(value) {
            recyclerRef = WeakReference(value)
        }

    /** Adapter position translated by the recycler, or the raw adapter position when unavailable. */
    val dataPosition: Int
        get() {
            // Stays -1 when there is no adapter position; the translation is applied only to valid
            // positions and only when the recycler is still reachable.
            var position = adapterPosition
            if (position > -1 && recycler != null) {
                position = recycler!!.getItemPosition(position)
            }
            return position
        }

    /** Data position of this holder if it points to a valid item, otherwise null. */
    /** The position of the item this holder shows now, as [dataPosition]. */
    val currentPosition: Int
        get() = dataPosition

    /** The position of the item this holder shows now, as [dataPosition]. */
    fun currentPosition(): Int = dataPosition

    /** The position of the item this holder is bound to now; compared by late callbacks to spot a rebind. */
    val bindingPosition: Int
        get() = dataPosition

    /** Clicks on [view] run [action] with the position of the item this holder shows, while it shows one. */
    fun onItemClick(view: View?, action: (Int) -> Unit) {
        view?.setOnClickListener { itemPosition?.let(action) }
    }

    /** The recycler that shows this holder, while it is reachable. */
    val owner: Recycler<T>?
        get() = recycler

    val itemPosition: Int?
        get() {
            val position = adapterPosition
            // adapterPosition is -1 while the holder is unbound or pending layout, and the upper
            // bound guards against a stale position after items were removed.
            if (recycler?.adapter != null && -1 < position && position < recycler!!.adapter!!.itemCount) {
                val index = recycler!!.getItemPosition(position)
                // View types of -4 and below never map to an item
                if ((recycler!!.recyclerView.getChildViewHolder(itemView)?.itemViewType ?: 0) > -4) {
                    // Non-item holders may sit in header slots, which map to negative indices down
                    // to -headerCount, and footer slots past the last item.
                    val first = if (holdsItem) 0 else -recycler!!.headerCount
                    // Example: 10 items, 2 headers, 1 footer and holdsItem false give the valid
                    // range -2 until 11; with holdsItem true it is 0 until 10.
                    val end = recycler!!.items.size + if (holdsItem) 0 else recycler!!.footerCount
                    if (index in first until end) {
                        return index
                    }
                }
            }
            return null
        }

    /**
     * Called with the data position, not the adapter position.
     */
    abstract fun bind(position: Int, item: T)

    /**
     * Called instead of [bind] for rows that show no item (headers, footers, empty states), with
     * the row's adapter position.
     */
    open fun onPositionChanged(position: Int) {}

    /** Called right after [bind], with the same data position and item. */
    open fun onItemBound(position: Int, item: T) {}

    open fun refresh(position: Int, item: T) {}

    open fun onRecycled(position: Int) {}

    open fun onAttached() {}

    open fun onDetached() {}

    fun attachNestedRecycler(nestedRecycler: BaseRecycler<*>) {
        this.nestedRecycler = nestedRecycler
    }

    fun detachNestedRecycler() {
        nestedRecycler = null
    }

    /**
     * Does nothing when no nested recycler is attached.
     */
    fun withNestedRecycler(action: (BaseRecycler<*>) -> Unit) {
        nestedRecycler?.let { action(it) }
    }

    override fun onClick(v: View) {
        handleClick(v, false)
    }

    override fun onLongClick(v: View): Boolean {
        handleClick(v, true)
        // Always reports the long click as consumed, even when no item matched, so a plain click
        // never follows it.
        return true
    }

    /**
     * Returns null and dispatches nothing when itemPosition is null, so taps on a holder that no
     * longer maps to a valid item are dropped.
     */
    fun handleClick(view: View, longClick: Boolean): Unit? = itemPosition?.let {
        if (longClick) {
            recycler!!.onItemLongClick(view, it)
        } else {
            recycler!!.onItemClick(view, it)
        }
    }

    /**
     * The click listener passes the data position resolved at click time, not at bind time, and
     * ignores the click when no valid item matches.
     */
    fun View.setOnPositionClickListener(onClick: (Int) -> Unit) {
        setOnClickListener {
            itemPosition?.let { onClick(it) }
        }
    }

    /** Runs [block] now if this holder is still bound to [position]. */
    fun whenBound(position: Int, block: () -> Unit) {
        if (position == (if (holdsItem) dataPosition else adapterPosition))
            block()
    }

    /** Loads the image at [url] into [target], changing the request with [modification]. */
    fun loadImageInto(url: String?, target: ImageView, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null) =
        loadImage(url, target, modification = modification)

    /** Runs [onLayout] once the recycler is laid out, provided this holder is still at [position]. */
    fun onLaidOut(position: Int = if (holdsItem) dataPosition else adapterPosition, onLayout: () -> Unit) {
        // No recycler, or one already destroyed, means the callback is silently never run.
        val recycler = this.recycler ?: return
        if (!recycler.isFragmentInactive) {
            recycler.recyclerView.onLaidOut(recycler.fragment) {
                // Must use the same position kind as the default argument: data position for item
                // holders, raw adapter position otherwise.
                if (position == (if (holdsItem) dataPosition else adapterPosition)) {
                    onLayout()
                }
            }
        }
    }

    /**
     * Does nothing when the recycler is no longer reachable; otherwise waits for this view's
     * layout within itemView.
     */
    fun <V : View> V.onViewLaidOut(onLayout: (V) -> Unit) {
        val recycler = this@RecyclerItemHolder.recycler ?: return
        onLaidOutInside(itemView, recycler.fragment, onLayout)
    }

    /** Runs [onLayout] on this view once it is laid out within the item, as [onViewLaidOut]. */
    fun <V : View> V.onLaidOutInRecycler(onLayout: V.() -> Unit) = onViewLaidOut { it.onLayout() }

    @JvmName("onLaidOutInRecyclerOf")
    fun <V : View> onLaidOutInRecycler(view: V, onLayout: V.() -> Unit) = view.onLaidOutInRecycler(onLayout)

    /**
     * All loadImage and loadVideoThumbnail overloads forward to the recycler and are silently
     * skipped once it is gone; the overloads without caller pass this holder as caller.
     */
    fun <C : RecyclerItemHolder<T>> loadImage(resourceId: Int, target: ImageView, progress: View? = null, tag: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((C, Boolean) -> Unit)? = null) {
        recycler?.loadImage(resourceId, target, progress, tag, caller, modification, callback)
    }

    fun loadImage(resourceId: Int, target: ImageView, progress: View? = null, tag: Any? = null, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((RecyclerItemHolder<T>, Boolean) -> Unit)? = null) {
        loadImage(resourceId, target, progress, tag, this, modification, callback)
    }

    /**
     * Overloads that take no progress view pass null for it and need an explicit modification,
     * which keeps them distinct from the progress-taking overloads.
     */
    fun <C : RecyclerItemHolder<T>> loadImage(resourceId: Int, target: ImageView, tag: Any? = null, caller: C, modification: Recycler<T>.(RequestCreator) -> Unit, callback: ((C, Boolean) -> Unit)? = null) {
        recycler?.loadImage(resourceId, target, null, tag, caller, modification, callback)
    }

    fun loadImage(resourceId: Int, target: ImageView, tag: Any? = null, modification: Recycler<T>.(RequestCreator) -> Unit, callback: ((RecyclerItemHolder<T>, Boolean) -> Unit)? = null) {
        loadImage(resourceId, target, tag, this, modification, callback)
    }

    fun <C : RecyclerItemHolder<T>> loadImage(uri: Uri?, target: ImageView, progress: View? = null, tag: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((C, Boolean) -> Unit)? = null) {
        recycler?.loadImage(uri, target, progress, tag, caller, modification, callback)
    }

    fun loadImage(uri: Uri?, target: ImageView, progress: View? = null, tag: Any? = null, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((RecyclerItemHolder<T>, Boolean) -> Unit)? = null) {
        loadImage(uri, target, progress, tag, this, modification, callback)
    }

    fun <C : RecyclerItemHolder<T>> loadImage(uri: Uri?, target: ImageView, tag: Any? = null, caller: C, modification: Recycler<T>.(RequestCreator) -> Unit, callback: ((C, Boolean) -> Unit)? = null) {
        recycler?.loadImage(uri, target, null, tag, caller, modification, callback)
    }

    fun loadImage(uri: Uri?, target: ImageView, tag: Any? = null, modification: Recycler<T>.(RequestCreator) -> Unit, callback: ((RecyclerItemHolder<T>, Boolean) -> Unit)? = null) {
        loadImage(uri, target, tag, this, modification, callback)
    }

    fun <C : RecyclerItemHolder<T>> loadImage(file: File?, target: ImageView, progress: View? = null, tag: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((C, Boolean) -> Unit)? = null) {
        recycler?.loadImage(file, target, progress, tag, caller, modification, callback)
    }

    fun loadImage(file: File?, target: ImageView, progress: View? = null, tag: Any? = null, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((RecyclerItemHolder<T>, Boolean) -> Unit)? = null) {
        loadImage(file, target, progress, tag, this, modification, callback)
    }

    fun <C : RecyclerItemHolder<T>> loadImage(file: File?, target: ImageView, tag: Any? = null, caller: C, modification: Recycler<T>.(RequestCreator) -> Unit, callback: ((C, Boolean) -> Unit)? = null) {
        recycler?.loadImage(file, target, null, tag, caller, modification, callback)
    }

    fun loadImage(file: File?, target: ImageView, tag: Any? = null, modification: Recycler<T>.(RequestCreator) -> Unit, callback: ((RecyclerItemHolder<T>, Boolean) -> Unit)? = null) {
        loadImage(file, target, tag, this, modification, callback)
    }

    fun <C : RecyclerItemHolder<T>> loadImage(uri: String?, target: ImageView, progress: View? = null, tag: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((C, Boolean) -> Unit)? = null) {
        recycler?.loadImage(uri, target, progress, tag, caller, modification, callback)
    }

    fun loadImage(uri: String?, target: ImageView, progress: View? = null, tag: Any? = null, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((RecyclerItemHolder<T>, Boolean) -> Unit)? = null) {
        loadImage(uri, target, progress, tag, this, modification, callback)
    }

    fun <C : RecyclerItemHolder<T>> loadImage(uri: String?, target: ImageView, tag: Any? = null, caller: C, modification: Recycler<T>.(RequestCreator) -> Unit, callback: ((C, Boolean) -> Unit)? = null) {
        recycler?.loadImage(uri, target, null, tag, caller, modification, callback)
    }

    fun loadImage(uri: String?, target: ImageView, tag: Any? = null, modification: Recycler<T>.(RequestCreator) -> Unit, callback: ((RecyclerItemHolder<T>, Boolean) -> Unit)? = null) {
        loadImage(uri, target, tag, this, modification, callback)
    }

    fun <C : RecyclerItemHolder<T>> loadVideoThumbnail(path: String, target: ImageView, time: Long = 0L, tag: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((C, Boolean) -> Unit)? = null) {
        recycler?.loadVideoThumbnail(path, target, null, time, tag, caller, modification, callback)
    }

    fun loadVideoThumbnail(path: String, target: ImageView, time: Long = 0L, tag: Any? = null, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((RecyclerItemHolder<T>, Boolean) -> Unit)? = null) {
        loadVideoThumbnail(path, target, time, tag, this, modification, callback)
    }

    fun <C : RecyclerItemHolder<T>> loadVideoThumbnail(path: String, target: ImageView, progress: View? = null, time: Long = 0L, tag: Any? = null, caller: C, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((C, Boolean) -> Unit)? = null) {
        recycler?.loadVideoThumbnail(path, target, progress, time, tag, caller, modification, callback)
    }

    fun loadVideoThumbnail(path: String, target: ImageView, progress: View? = null, time: Long = 0L, tag: Any? = null, modification: (Recycler<T>.(RequestCreator) -> Unit)? = null, callback: ((RecyclerItemHolder<T>, Boolean) -> Unit)? = null) {
        loadVideoThumbnail(path, target, progress, time, tag, this, modification, callback)
    }
}

/**
 * Loads [path] into [target] like the holder's own loadImage, for callers that only need to know
 * whether it loaded; [callback] runs on the target.
 */
fun <T> RecyclerItemHolder<T>.loadImage(
    path: String?,
    target: ImageView,
    progress: View? = null,
    tag: Any? = null,
    modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
    callback: ImageView.(Boolean) -> Unit
) = loadImage(path, target, progress, tag, modification) { _, loaded -> target.callback(loaded) }

/**
 * Loads [path] into [target] like the holder's own loadImage, with [modify] applied to the request;
 * [onFinish] runs on this holder with whether the image loaded.
 */
fun <T> RecyclerItemHolder<T>.loadImage(
    path: String?,
    target: ImageView,
    modify: (Recycler<*>, RequestCreator) -> Unit,
    onFinish: (RecyclerItemHolder<T>.(Boolean) -> Unit)? = null
) {
    val modification: Recycler<T>.(RequestCreator) -> Unit = { request -> modify(this, request) }
    loadImage(path, target, null, null, modification) { holder, loaded -> onFinish?.invoke(holder, loaded) }
}

/** Loads [path] into [target] of this holder, without a callback. */
fun <T> RecyclerItemHolder<T>.loadHolderImage(
    path: String?,
    target: ImageView,
    tag: Any? = null,
    modification: (Recycler<T>.(RequestCreator) -> Unit)? = null
) = loadImage(path, target, null, tag, modification, null)
