/*
 * Serves every read from an in-memory ConcurrentHashMap that is filled once from the wrapped
 * preferences at construction. Each Editor shares that map and writes a change to it immediately,
 * while queuing the same change on a wrapped editor that only reaches disk when apply or commit
 * launches its commit. Reads therefore see an edit as soon as a put or remove returns, even if
 * that editor is never applied. Change listeners are passed to the wrapped preferences, so they
 * react to the delayed commit rather than to the cache update.
 */
package com.dorderio.core.base

import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A memory-caching [SharedPreferences] implementation. Reads data directly from memory, while edits update
 * memory first and are then committed to [internalPrefs] from a coroutine launched in [scope] when [SharedPreferences.Editor.apply] is called.
 */
class DorderioSharedPreferences(
    private val internalPrefs: SharedPreferences,
    private val scope: CoroutineScope
) : SharedPreferences {
    /**
     * Snapshot taken once, so values written to internalPrefs later without going through this
     * class's Editor never appear here.
     */
    @Suppress("UNCHECKED_CAST")
    val cache = ConcurrentHashMap<String, Any>().also {
        it.putAll(internalPrefs.all as Map<String, Any>)
    }

    /**
     * Every call creates a fresh internal editor, but all editors share the one cache, so a put on
     * any of them is visible to all readers at once.
     */
    override fun edit() = Editor(internalPrefs.edit(), cache, scope)

    /**
     * A null key returns false here instead of reaching the map, because ConcurrentHashMap rejects
     * null keys.
     */
    override fun contains(key: String?) = key != null && cache.containsKey(key)

    /**
     * Returns the live cache itself rather than a copy, so the result reflects later edits.
     */
    override fun getAll() = cache

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        // A null key returns the default through the elvis return, and a missing key yields the
        // default. A value of another type fails the safe cast and also falls back, e.g. a key
        // holding Int 5 read here gives defValue.
        return cache.getOrElse(key ?: return defValue) { defValue } as? Boolean ?: defValue
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        return cache.getOrElse(key ?: return defValue) { defValue } as? Float ?: defValue
    }

    override fun getInt(key: String?, defValue: Int): Int {
        return cache.getOrElse(key ?: return defValue) { defValue } as? Int ?: defValue
    }

    override fun getLong(key: String?, defValue: Long): Long {
        return cache.getOrElse(key ?: return defValue) { defValue } as? Long ?: defValue
    }

    override fun getString(key: String?, defValue: String?): String? {
        return cache.getOrElse(key ?: return defValue) { defValue } as? String ?: defValue
    }

    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? {
        // Returns the same set instance that storeStringSet put in the cache, not a copy.
        return cache.getOrElse(key ?: return defValues) { defValues } as? MutableSet<String> ?: defValues
    }

    /**
     * The wrapped preferences only change when the launched commit runs, so listeners fire after
     * the cache has already been updated.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        internalPrefs.registerOnSharedPreferenceChangeListener(listener)

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        internalPrefs.unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * Applies each change to backingMap right away and queues it on internalEditor, which writes
     * nothing until apply or commit.
     */
    class Editor(
        private val internalEditor: SharedPreferences.Editor,
        private val backingMap: ConcurrentHashMap<String, Any>,
        private val scope: CoroutineScope
    ) : SharedPreferences.Editor {
        // Each call launches its own commit of the same internal editor.
        override fun apply() {
            // The write to disk happens in the scope instead of blocking the caller
            scope.launch {
                internalEditor.commit()
            }
        }

        // clearAll already returns this editor, so the let here only gives clear the declared
        // return type.
        override fun clear() = clearAll().let { this }

        // Empties the shared cache immediately, including entries that other editors have written
        // but not yet committed.
        fun clearAll() = also {
            backingMap.clear()
            internalEditor.clear()
        }

        // Writes asynchronously like apply() and always reports success
        override fun commit(): Boolean {
            apply()
            return true
        }

        // Each put method hands off to a store helper that returns this editor for chaining.
        override fun putBoolean(key: String?, value: Boolean) = storeBoolean(key, value)

        override fun putFloat(key: String?, value: Float) = storeFloat(key, value)

        override fun putInt(key: String?, value: Int) = storeInt(key, value)

        override fun putLong(key: String?, value: Long) = storeLong(key, value)

        override fun putString(key: String?, value: String?) = storeString(key, value)

        override fun putStringSet(key: String?, values: Set<String>?) = storeStringSet(key, values)

        override fun remove(key: String?) = removeKey(key)

        // A null key is ignored, so neither the cache nor the internal editor changes. Otherwise
        // the cache is written before the change is queued.
        fun storeBoolean(key: String?, value: Boolean) = also {
            if (key != null) {
                backingMap[key] = value
                internalEditor.putBoolean(key, value)
            }
        }

        fun storeFloat(key: String?, value: Float) = also {
            if (key != null) {
                backingMap[key] = value
                internalEditor.putFloat(key, value)
            }
        }

        fun storeInt(key: String?, value: Int) = also {
            if (key != null) {
                backingMap[key] = value
                internalEditor.putInt(key, value)
            }
        }

        fun storeLong(key: String?, value: Long) = also {
            if (key != null) {
                backingMap[key] = value
                internalEditor.putLong(key, value)
            }
        }

        fun storeString(key: String?, value: String?) = also {
            if (key != null) {
                // ConcurrentHashMap cannot hold null values, so a null string removes the key from
                // the cache. Passing null to the Android editor removes it on commit.
                if (value != null)
                    backingMap[key] = value
                else
                    backingMap.remove(key)

                internalEditor.putString(key, value)
            }
        }

        fun storeStringSet(key: String?, values: Set<String>?) = also {
            if (key != null) {
                if (values != null)
                    // The caller's set is stored by reference, so changing it afterwards changes
                    // what getStringSet returns.
                    backingMap[key] = values
                else
                    backingMap -= key

                internalEditor.putStringSet(key, values)
            }
        }

        // The removal is visible to readers at once, but it reaches disk only when the editor is
        // committed.
        fun removeKey(key: String?) = also {
            if (key != null) {
                backingMap -= key
                internalEditor.remove(key)
            }
        }
    }
}
