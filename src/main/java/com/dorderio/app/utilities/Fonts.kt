/*
 * Resolves typefaces for font families, keeps the app-wide lists of brand kit fonts, subsets and
 * prioritised families, and drives the font language picker. loadTypeface takes one of three
 * paths: a bundled font resource, a FontsContractCompat provider request for GoogleFont families,
 * or a font file download through fetch into a cache directory. Provider requests run on a
 * rotating pool of handler threads, and their results go into the weakly held typefaceCache. fetch
 * allows one download per url at a time, using a map of mutexes guarded by fontMutex.
 * brandKitFonts must be filled before getSubsets or getFonts is first called, because both keep
 * their first result.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.SparseArray
import android.view.View
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import okio.BufferedSink
import okio.BufferedSource
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.cacheDirectory
import com.dorderio.core.base.formatStringRes
import com.dorderio.core.base.getStringValue
import com.dorderio.core.base.preferences
import com.dorderio.core.base.putValue
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.stringRes
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.d
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.display
import com.dorderio.core.util.handlerScope
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.listAlert
import com.dorderio.core.util.listDialog
import com.dorderio.core.util.logIfUseful
import com.dorderio.core.util.normalizeUrl
import com.dorderio.core.util.uiScope
import com.dorderio.core.util.withDispatcher
import com.dorderio.core.util.withLimitedDispatcher
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Fonts {
    /**
     * getLocalizedSubsetName maps this same literal to the all-languages string, and getSubsets
     * always puts it first.
     */
    const val ALL_SUBSET_KEY = "ALL"

    /**
     * Maximum number of typefaces kept in the cache before the oldest entry is evicted
     */
    const val MAX_TYPEFACE_CACHE_SIZE = 64

    /**
     * Number of font request threads used in rotation
     */
    const val MAX_FONT_THREADS = 4

    /**
     * This is the source both for the subset list and for matching config family names in
     * getFonts; copy-on-write lets readers iterate while another thread adds fonts.
     */
    val brandKitFonts: MutableList<GoogleFont> = CopyOnWriteArrayList()

    val customFonts: MutableList<GoogleFont> = CopyOnWriteArrayList()

    /**
     * Filled once by getSubsets and never cleared here.
     */
    internal val subsets: MutableList<String> = CopyOnWriteArrayList()

    /**
     * Either built lazily by getFonts or replaced wholesale through setFonts.
     */
    internal var fonts: List<FontFamily> = emptyList()

    /**
     * The default LinkedHashMap keeps insertion order, so once a put makes size 65 the
     * first-inserted key is evicted. Values are weak, so a present key can still yield null. All
     * access here is inside synchronized(typefaceCache).
     */
    internal val typefaceCache = object : LinkedHashMap<Pair<String, String>, WeakReference<Typeface>>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<String, String>, WeakReference<Typeface>>): Boolean {
            return size > MAX_TYPEFACE_CACHE_SIZE
        }
    }

    /**
     * Keyed by slot index 0 to MAX_FONT_THREADS - 1, and only touched while holding its own lock.
     */
    private val fontRequestThreads = SparseArray<HandlerThread>()

    /**
     * Guards only the fontMutexes map; each url gets its own Mutex, and entries are never removed
     * here.
     */
    internal val fontMutex = Mutex()
    internal val fontMutexes = mutableMapOf<String, Mutex>()

    private var savedFontLanguage = ""

    /**
     * The slot the next font request uses; createFontThread and the reuse path both advance it.
     */
    private var threadIndex = 0

    /**
     * Returns the stored language key, or derives one from the current locale when none is stored
     * and persists it. After that, locale changes have no effect until setFontLanguage overwrites
     * it. Example: language "zh" with country "TW" gives "chinese-traditional".
     */
    fun getFontLanguage(): String {
        var language = preferences().getStringValue("prefsKeyFontLanguage")

        if (language.isEmpty()) {
            val locale = currentLocale()

            language = when (locale.language) {
                "el" -> "greek"
                "ru", "uk", "sr", "uz", "bg", "bs", "be", "os", "mk", "tg" -> "cyrillic" // Cyrillic (Russian, Ukrainian, Serbian, Uzbek, Bulgarian, Bosnian, Belarusian, Ossetian, Macedonian or Tajik)
                "vi" -> "vietnamese"
                "ko" -> "korean"
                "he", "iw" -> "hebrew"
                "ar" -> "arabic"
                "hi", "ne", "sa", "mr", "mua", "kok", "brx", "ks" -> "devanagari"
                "ta" -> "tamil"
                "ml" -> "malayalam"
                "te" -> "telugu"
                "gu" -> "gujarati"
                "pa" -> "gurmukhi" // Punjabi
                "kn" -> "kannada"
                "km" -> "khmer"
                "th" -> "thai"
                "si" -> "sinhala"
                "my" -> "myanmar" // Burmese
                "bo" -> "tibetan"
                "or" -> "oriya" // Odia
                "bn" -> "bengali"
                "ja" -> "japanese"
                "zh" -> "chinese-" + when {
                    // HK is tested before the script check, so a zh-Hant-HK locale yields
                    // "chinese-hongkong", not "chinese-traditional".
                    locale.country == "HK" -> "hongkong"
                    locale.script == "Hant" || locale.country == "TW" || locale.country == "MO" -> "traditional"
                    else -> "simplified"
                }
                "af", "ca", "cs", "cy", "eo", "et", "hr", "hu", "kl", "lt", "lv", "mt", "nl", "pl", "ro", "se", "sk", "sl", "sq", "tr", "smn" -> "latin-ext" // Afrikaans, Catalan, Czech, Welsh, Esperanto, Estonian, Croatian, Hungarian, Kalaallisut, Lithuanian, Latvian, Maltese, Dutch, Polish, Romanian, Northern Sami, Slovak, Slovenian, Albanian, Turkish, Inari Sami
                else -> "latin" // e.g. English, French, Portuguese
            }

            // Persisting the derived value means later calls skip locale detection entirely.
            preferences().putValue("prefsKeyFontLanguage", language)
        }

        return language
    }

    /**
     * Subsets with a native name are formatted together with their raw key through
     * s1_s2_in_brackets. latin, latin-ext and ALL map to plain string resources. Any other key
     * returns null through the non-local return inside the when.
     */
    private fun getLocalizedSubsetName(subset: String): String? {
        val nativeName = when (subset) {
            "devanagari" -> "\u0926\u0947\u0935\u0928\u093e\u0917\u0930\u0940"
            "arabic" -> "\u0627\u0644\u0639\u064e\u0631\u064e\u0628\u0650\u064a\u064e\u0651\u0629"
            "tibetan" -> "\u0f56\u0f7c\u0f51\u0f0b\u0f61\u0f72\u0f42"
            "gujarati" -> "\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0"
            "hebrew" -> "\u05e2\u05b4\u05d1\u05b0\u05e8\u05b4\u05d9\u05ea"
            "korean" -> "\ud55c\uad6d\uc5b4"
            "gurmukhi" -> "\u0a17\u0a41\u0a30\u0a2e\u0a41\u0a16\u0a40" // Punjabi
            "kannada" -> "\u0c95\u0ca8\u0ccd\u0ca8\u0ca1"
            "telugu" -> "\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41"
            "japanese" -> "\u65e5\u672c\u8a9e"
            "bengali" -> "\u09ac\u09be\u0999\u09be\u09b2\u09bf"
            "cyrillic" -> "\u041a\u0438\u0440\u0438\u043b\u043b\u0438\u0446\u0430"
            "thai" -> "\u0e44\u0e17\u0e22"
            "greek" -> "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac"
            "khmer" -> "\u1797\u17b6\u179f\u17b6\u1781\u17d2\u1798\u17c2\u179a"
            "oriya" -> "\u0b13\u0b21\u0b3c\u0b3f\u0b06" // Odia
            "tamil" -> "\u0ba4\u0bae\u0bbf\u0bb4\u0bb0\u0bcd"
            "chinese-simplified" -> "\u7b80\u5316\u5b57" // Chinese (simplified)
            "chinese-hongkong" -> "\u9999\u6e2f\u7cb5\u8a9e" // Chinese (hongkong)
            "vietnamese" -> "Ti\u1ebfng Vi\u1ec7t"
            "chinese-traditional" -> "\u7e41\u9ad4\u5b57" // Chinese (traditional)
            "myanmar" -> "\u1019\u103c\u1014\u103a\u1019\u102c\u1018\u102c\u101e\u102c"
            "malayalam" -> "\u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02"
            "sinhala" -> "\u0dc3\u0dd2\u0d82\u0dc4\u0dbd"
            else -> null
        }

        return if (nativeName != null)
            formatStringRes(R.string.s1_s2_in_brackets, nativeName, subset)
        else
            stringRes(
                when (subset) {
                    "latin" -> R.string.latin
                    "latin-ext" -> R.string.latin_extended
                    "ALL" -> R.string.all_languages
                    else -> return null
                }
            )
    }

    /**
     * Builds the list once from the union of every brand kit font's subsets, sorted
     * alphabetically, drops two -ext keys and prepends ALL_SUBSET_KEY. Because ALL is always
     * added, the first call caches a non-empty list even when brandKitFonts is still empty.
     */
    fun getSubsets(): List<String> {
        if (subsets.isEmpty()) {
            val set = LinkedHashSet<String>()

            for (font in brandKitFonts)
                set += font.subsets

            // The LinkedHashSet removes duplicates shared across fonts; sorting fixes the dialog
            // order regardless of font order.
            val list = set.sorted().toMutableList()

            list.remove("cyrillic-ext")
            list.remove("greek-ext")
            list.remove("greek-ext")
            list.add(0, ALL_SUBSET_KEY)
            subsets += list
        }

        return subsets
    }

    fun getFonts(): List<FontFamily> {
        synchronized(this) {
            // Built once, from the families listed under "fonts" in the app config that also
            // match a brand kit font by family name. It stays empty until both sources have data. The
            // synchronized block keeps two callers from building the list at the same time.
            if (fonts.isEmpty() && Dorderio.config?.optJSONObject("fonts") != null && brandKitFonts.isNotEmpty()) {
                val brandKitFontsToPrioritise = mutableListOf<FontFamily>()

                val keys = Dorderio.config!!.getJSONObject("fonts").keys()

                while (keys.hasNext()) {
                    val key = keys.next()

                    // Config key order sets the initial order; keys with no brand kit font of that
                    // family name are skipped by the continue.
                    brandKitFontsToPrioritise += brandKitFonts.firstOrNull { it.familyName == key } ?: continue
                }

                // Walking the priority list backwards and moving each match to the front leaves
                // the priority fonts first, in their own order. Example: priorities [A, B] and
                // list [x, B, A] give [B, x, A], then [A, B, x].
                for (priority in BundledFonts.priorityFonts.reversed()) {
                    val index = brandKitFontsToPrioritise.indexOfFirst { it.familyName == priority.familyName }

                    if (index > -1)
                        brandKitFontsToPrioritise.add(0, brandKitFontsToPrioritise.removeAt(index))
                }

                fonts = brandKitFontsToPrioritise
            }

            return fonts
        }
    }

    /**
     * Wraps the looper run so a throwable ends the thread with a log entry instead of propagating,
     * while CancellationException is still rethrown. The apply block registers the thread under
     * the current slot, advances the slot and starts it. loadTypeface calls this while holding the
     * fontRequestThreads lock.
     */
    private fun createFontThread(): HandlerThread = object : HandlerThread("FontRequestThread_$threadIndex") {
        override fun run() {
            try {
                super.run()
            } catch (t: Throwable) {
                if (t is CancellationException)
                    throw t

                logIfUseful(6, t)
            }
        }
    }.apply {
        d("STARTING FONT REQUEST THREAD $threadIndex")

        // Registering before advancing keeps the slot key equal to the index in the thread's name.
        fontRequestThreads.put(threadIndex, this)
        advanceThreadIndex()
        start()
    }

    // Font requests rotate over MAX_FONT_THREADS handler threads
    private fun advanceThreadIndex() {
        // With MAX_FONT_THREADS = 4 the index cycles 0, 1, 2, 3, 0.
        threadIndex = if (threadIndex < MAX_FONT_THREADS - 1) threadIndex + 1 else 0
    }

    /**
     * A non-empty value stored here is returned as-is by getFontLanguage from then on.
     */
    fun setFontLanguage(value: String) {
        preferences().putValue("prefsKeyFontLanguage", value)
    }

    /**
     * Subsets with no localized name are shown by their raw key.
     */
    fun getDisplayName(subset: String): String = getLocalizedSubsetName(subset) ?: subset

    fun setFonts(fonts: List<FontFamily>) {
        Fonts.fonts = fonts
    }

    /**
     * Reads up to 2048 bytes per step into the sink's buffer until the source reports -1 at
     * exhaustion.
     */
    @Throws(IOException::class)
    internal fun copyWithProgress(fileSink: BufferedSink, source: BufferedSource) {
        d("isMainThread: ${Thread.currentThread() == Looper.getMainLooper().thread}")
        var read = 0L
        var increment = 10000L
        var totalRead = 0L

        while (read != -1L) {
            read = source.read(fileSink.buffer, 2048)
            totalRead += read

            if (totalRead > increment)
                increment += 50000
        }
    }

    /**
     * Views are held only through weak references, so the asynchronous path does not keep them
     * alive. The current language is captured before the dialog opens, so the selection is
     * compared against the value at open time.
     */
    fun <T> showLanguagePicker(recycler: Recycler<T>, etSearch: EditText, forGoogleFonts: Boolean = false, scrollToFirstIndexOf: ((T) -> Boolean)? = null) {
        val etSearchReference = WeakReference(etSearch)
        val recyclerReference = WeakReference(recycler)
        val current = getFontLanguage()

        if (getSubsets().isNotEmpty())
            recycler.showLanguageDialog(recycler, forGoogleFonts, current, etSearchReference, scrollToFirstIndexOf)
        else if (!recycler.isFragmentInactive) {
            recycler.showProgress()
            recycler.scope.launchSafely {
                recyclerReference.get()?.showLanguageDialog(recycler, forGoogleFonts, current, etSearchReference, scrollToFirstIndexOf)
            }
        }
    }

    /**
     * languages is filled in step with items, named subsets first and then unnamed ones, so a
     * dialog index maps straight back to a subset key. Example: with subsets [ALL, latin, foo] and
     * forGoogleFonts, items are [all languages, latin name, foo] and languages are [ALL, latin,
     * foo].
     */
    private fun <T> Recycler<T>.showLanguageDialog(
        recycler: Recycler<T>,
        forGoogleFonts: Boolean,
        current: String,
        etSearch: WeakReference<EditText>,
        scrollToFirstIndexOf: ((T) -> Boolean)?
    ) {
        val title = formatStringRes(R.string.font_language_s, "")
        val languages = arrayListOf<String>()

        val names = getSubsets().mapNotNull { subset ->
            getLocalizedSubsetName(subset)?.also { languages.add(subset) }
        }

        // Subsets without a known display name are only offered for Google fonts
        val unnamedLanguages = if (forGoogleFonts) getSubsets().filter { subset ->
            (getLocalizedSubsetName(subset) == null).also { if (it) languages.add(subset) }
        } else emptyList()

        val items = names + unnamedLanguages

        // Reselecting the current language changes nothing but still scrolls.
        val onSelected: (Int) -> Unit = { index ->
            val language = languages[index]

            if (language != current) {
                // A language picked in the Google fonts picker is not persisted; it reaches
                // listeners only through the bus event.
                if (!forGoogleFonts)
                    setFontLanguage(language)

                etSearch.get()?.setText(null)
                recycler.refresh()

                // Without a hosting fragment, the activity's options menu is rebuilt instead.
                if (recycler.fragment == null)
                    recycler.hostActivity?.invalidateOptionsMenu()

                // The recycler's hash code lets receivers tell which list raised the selection.
                BusEvent("cmdFontLanguageSelected", language, recycler.hashCode()).send()
            }

            val position = if (scrollToFirstIndexOf != null) max(0, recycler.items.indexOfFirst(scrollToFirstIndexOf)) else 0
            recycler.scrollToPosition(recycler.toAdapterPosition(position), 0)
        }

        val key = fontPicker.languageList
        // The fragment's alert is preferred, and the host activity's dialog is the fallback.
        val builder = fragment?.listAlert(title, items, onSelected) ?: hostActivity?.listDialog(title, items, onSelected)
        val dialog = builder.display()

        // The shown dialog's list view is handed to the languageList reference.
        key.set(dialog?.findViewById<View>(androidx.appcompat.R.id.select_dialog_listview))
    }

    /**
     * Runs AddFontToBrandKitCoroutine on the default dispatcher, passing it the current coroutine
     * scope, and returns its result.
     */
    internal suspend fun addFontToBrandKit(
        context: Context,
        brandKitContext: BrandKitContext,
        family: String,
        variants: List<Pair<String, String>>,
        ignoreVariant: Boolean = false,
        alwaysAddNew: Boolean = false,
        showSuccessMessage: Boolean = false
    ): BrandKitFont? = withDispatcher(defaultDispatcher()) {
        AddFontToBrandKitCoroutine(alwaysAddNew, brandKitContext, ignoreVariant, family, context, variants, showSuccessMessage)(this)
    }

    /**
     * Wraps one variant and url pair for addFontVariantsToBrandKit, with the success message
     * always enabled.
     */
    fun addFontFromUrl(
        context: Context,
        brandKitContext: BrandKitContext,
        url: String,
        family: String,
        variant: String,
        ignoreVariant: Boolean = false,
        alwaysAddNew: Boolean = false,
        callback: (BrandKitFont?) -> Unit
    ) {
        addFontVariantsToBrandKit(context, brandKitContext, family, listOf(variant to url), ignoreVariant, alwaysAddNew, true, callback)
    }

    /**
     * Launches in the context's UI scope, and callback runs in that scope once the suspend call
     * returns.
     */
    fun addFontVariantsToBrandKit(
        context: Context,
        brandKitContext: BrandKitContext,
        family: String,
        variants: List<Pair<String, String>>,
        ignoreVariant: Boolean = false,
        alwaysAddNew: Boolean = false,
        showSuccessMessage: Boolean = false,
        callback: (BrandKitFont?) -> Unit
    ) {
        context.uiScope().launchSafely {
            val font = addFontToBrandKit(context, brandKitContext, family, variants, ignoreVariant, alwaysAddNew, showSuccessMessage)

            callback(font)
        }
    }

    /**
     * Tries a bundled resource, then for GoogleFont the weak cache and a provider request,
     * otherwise a file download from source or the style's url. A style that is absent with no
     * source gives callback(null) at once. Any thrown error except cancellation is logged, and
     * callback(null) is invoked. The Unit? return is Unit on that error path and null otherwise.
     */
    fun loadTypeface(
        context: Context,
        font: FontFamily,
        fontStyleWithWidth: String = (font as? GoogleFont)?.defaultVariant ?: font.styles.keys.first(),
        source: BrandKitFont.Source? = null,
        callback: (Typeface?) -> Unit
    ): Unit? {
        val error = try {
            // Bundled resources are looked up by family name, then by style key.
            val cachedResId = BundledFonts.fontResources[font.familyName]?.get(fontStyleWithWidth)
            val key = font.familyName to fontStyleWithWidth

            if (cachedResId != null)
                callback(ResourcesCompat.getFont(context, cachedResId))
            else if (font is GoogleFont) {
                // A cleared weak reference yields null here, so the font is requested again.
                val cachedTypeface = synchronized(typefaceCache) { typefaceCache[key]?.get() }

                if (cachedTypeface != null)
                    callback(cachedTypeface)
                else {
                    // The thread in the current slot is reused while it is alive, advancing the
                    // slot; otherwise createFontThread fills that slot.
                    val fontThread = synchronized(fontRequestThreads) {
                        val fontHandlerThread = fontRequestThreads[threadIndex]

                        if (fontHandlerThread != null) {
                            try {
                                if (fontHandlerThread.isAlive) {
                                    d("REUSING FONT REQUEST THREAD $threadIndex")
                                    advanceThreadIndex()
                                    return@synchronized fontHandlerThread
                                }
                            } catch (t: Throwable) {
                                if (t is CancellationException)
                                    throw t

                                logIfUseful(5, t)
                            }
                        }

                        createFontThread()
                    }

                    // The no-argument Handler binds to the calling thread's looper, which is where
                    // results are delivered, so the caller needs a looper.
                    val handler = Handler()

                    // Provider authority, provider package, the family's query for this style and
                    // the certificate array resource.
                    val request = FontRequest(
                        "com.google.android.gms.fonts",
                        "com.google.android.gms",
                        font.toQueryString(fontStyleWithWidth),
                        R.array.com_google_android_gms_fonts_certs
                    )

                    // The provider calls back on the pooled thread's looper, and
                    // OnTypefaceRequestCallback reposts to the caller's handler.
                    FontsContractCompat.requestFont(
                        context,
                        request,
                        OnTypefaceRequestCallback(key, callback, handler, font),
                        Handler(fontThread.looper)
                    )
                }
            } else if (source == null && !font.styles.containsKey(fontStyleWithWidth))
                callback(null)
            else
                Handler().fetchFontFile(source?.source ?: font.styles[fontStyleWithWidth]!!, callback)

            // null tells the error check below that no exception occurred.
            null
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t

            logIfUseful(6, t)
            t
        }

        return if (error != null) callback(null) else null
    }

    /**
     * Returns the target cache path at once, before the download finishes. The Typeface built from
     * the file, or null when the fetch failed, is posted back on this handler.
     */
    internal fun Handler.fetchFontFile(ttfUrl: String, callback: (Typeface?) -> Unit): File {
        val url = ttfUrl.normalizeUrl()
        val file = getCacheFile(url, createDirectory = false)

        handlerScope().launch(backgroundDispatcher) {
            val fontFile = fetch(file, url)

            post { callback(fontFile?.let { Typeface.createFromFile(it) }) }
        }

        return file
    }

    /**
     * The file name comes from the url's cacheFileName. The temp variant appends ".download", so a
     * partial file never sits at the final path.
     */
    fun getCacheFile(ttfUrl: String, temp: Boolean = false, createDirectory: Boolean = true): File {
        val fontCacheDir = File(cacheDirectory(), "fontCache")
        if (createDirectory && !fontCacheDir.exists()) fontCacheDir.mkdirs()
        return File(fontCacheDir, ttfUrl.cacheFileName() + if (temp) ".download" else "")
    }

    /**
     * A second caller for the same url waits on that url's mutex, then finds the file present and
     * returns it without downloading. Data is written to the temp file and renamed into place. A
     * failure deletes the temp file, and then the final exists check gives null.
     */
    internal suspend fun fetch(fontFile: File, url: String): File? = withLimitedDispatcher(ioDispatcher(), 4) {
        // One download at a time per url
        val urlMutex = fontMutex.withLock { fontMutexes.getOrPut(url) { Mutex() } }

        urlMutex.withLock {
            if (!fontFile.exists()) {
                val tempFile = getCacheFile(url, temp = true)

                try {
                    URL(url).openStream().use { input -> tempFile.outputStream().use { input.copyTo(it) } }
                    tempFile.renameTo(fontFile)
                } catch (t: Throwable) {
                    if (t is CancellationException)
                        throw t

                    logIfUseful(5, t)
                    tempFile.delete()
                }
            }

            fontFile.takeIf { it.exists() }
        }
    }

    /**
     * Each pool thread is asked to quit after its queued work, and the map is emptied. threadIndex
     * is not reset, so the next request creates a new thread in whatever slot it points to.
     */
    fun releaseFontThread(context: Context) {
        synchronized(fontRequestThreads) {
            for (i in 0 until fontRequestThreads.size())
                fontRequestThreads.valueAt(i)?.quitSafely()
            fontRequestThreads.clear()
        }
    }

    /**
     * On success the typeface is cached under key before the callback; both outcomes are posted to
     * the requester's handler.
     */
    private class OnTypefaceRequestCallback(
        val key: Pair<String, String>,
        val callback: (Typeface?) -> Unit,
        val handler: Handler,
        val font: FontFamily
    ) : FontsContractCompat.FontRequestCallback() {
        override fun onTypefaceRetrieved(typeface: Typeface) {
            synchronized(typefaceCache) { typefaceCache[key] = WeakReference(typeface) }
            handler.post { callback(typeface) }
        }

        override fun onTypefaceRequestFailed(reason: Int) {
            d("Failed to retrieve font ${font.familyName}, reason: $reason")
            handler.post { callback(null) }
        }
    }

    /**
     * Returns the cache path and the launched job immediately. callback receives true only if the
     * file exists after fetch completes.
     */
    fun fetchFontAsync(ttfUrl: String, scope: CoroutineScope, callback: suspend (Boolean) -> Unit): Pair<File, Job> {
        val url = ttfUrl.normalizeUrl()
        val file = getCacheFile(url, createDirectory = false)

        val job = scope.launch {
            callback(fetch(file, url) != null)
        }

        return file to job
    }
}
