package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.editor.updateVideoDimensions
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.app.utilities.useAsset
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.fragment.OptionsScreenFragment
import com.dorderio.core.fragment.TitledIconInfo
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.UrlFromClipboardActivity
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.identifier
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.resolveFile
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.toAnalyticsName
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "More" page of the photo, video and audio pickers and of the element picker: the places media can come
 * from besides the picker's own tabs. The cloud apps (Google Photos, Google Drive, Dropbox, OneDrive) are listed
 * when installed, under their own name and icon, and hand back a file through their content picker; the camera
 * or recorder makes a new one; GIF and SVG pick those files from any app; a link on the clipboard is used as it
 * is; Instagram opens its photo list; and in the video editor a fade transition can be added from here.
 *
 * A file that comes back is copied into the app ([handlePickedFile]) and selected like the items of the other
 * pages ([selectMedia]).
 *
 * Arguments, as the picker activities pass them to every page: "argMediaPickingFlow", "argAddOwnElements",
 * "argBrandKitContext", "argDisableOnlineOptions", "argOfferSeparateGifOption" and "argOfferVideoTransitions".
 */
class MediaSourcePicker : OptionsScreenFragment<MediaSourcePicker.Item>() {

    override val screen = Screen.MEDIA_SOURCE_PICKER

    override val layoutRes get() = R.layout.fragment_media_source_picker

    /** The sources, in the order they are listed. */
    enum class Source(val iconRes: Int, val titleRes: Int? = null, val packageName: String? = null, val appName: String? = null) {
        TAKE_A_PHOTO(R.drawable.ic_photo_camera_24dp, R.string.take_a_photo),
        RECORD_A_VIDEO(R.drawable.ic_videocam_24dp, R.string.record_a_video),
        RECORD_AUDIO(R.drawable.ic_mic_24dp, R.string.record_audio),
        GIF(R.drawable.ic_gif_24dp, R.string.gif),
        SVG(R.drawable.ic_insert_drive_file_24dp, R.string.svg),
        GOOGLE_PHOTOS(R.drawable.ic_photo_library_24dp, packageName = "com.google.android.apps.photos", appName = "Google Photos"),
        GOOGLE_DRIVE(R.drawable.ic_insert_drive_file_24dp, packageName = "com.google.android.apps.docs", appName = "Google Drive"),
        DROPBOX(R.drawable.ic_insert_drive_file_24dp, packageName = "com.dropbox.android", appName = "Dropbox"),
        ONE_DRIVE(R.drawable.ic_insert_drive_file_24dp, packageName = "com.microsoft.skydrive", appName = "OneDrive"),
        INSTAGRAM(R.drawable.source_instagram, appName = App.INSTAGRAM.title),
        USE_LINK_FROM_CLIPBOARD(R.drawable.editor_add_link, R.string.use_link_from_clipboard),
        ADD_FADE(VideoPart.Type.FADE.iconRes, VideoPart.Type.FADE.titleRes)
    }

    /** A row of the list: a source with the name and icon of its app where it is one. */
    class Item(val source: Source, override val title: String?, override val icon: Drawable?, override val contentDescription: String?) : TitledIconInfo {
        override val iconRes: Int get() = source.iconRes
        override val titleRes: Int? get() = source.titleRes
    }

    /** Name and icon of an installed app. */
    class AppInfo(val label: String, val icon: Drawable?)

    var flow = MediaPickingFlow.EDITOR_IMAGE
    var addOwnElements = false
    var brandKitContext: BrandKitContext? = null
    private var disableOnlineOptions = false
    private var offerSeparateGifOption = false
    private var offerVideoTransitions = false

    /** Where the camera writes the photo being taken, until it comes back. */
    private var captureFile: File? = null

    override val isPro = false

    /** Apps may have been installed or removed meanwhile, so they are looked up each time the page shows. */
    override val refreshOnResume: Boolean get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey("argMediaPickingFlow"))
                flow = MediaPickingFlow.valueOf(it.getString("argMediaPickingFlow")!!)

            addOwnElements = it.getBoolean("argAddOwnElements")
            brandKitContext = it.getInt("argBrandKitContext", -1).takeIf { i -> i > -1 }?.let { i -> BrandKitContext.values()[i] }
            disableOnlineOptions = it.getBoolean("argDisableOnlineOptions")
            offerSeparateGifOption = it.getBoolean("argOfferSeparateGifOption")
            offerVideoTransitions = it.getBoolean("argOfferVideoTransitions")
        }

        captureFile = savedInstanceState?.getString("argCaptureFile")?.let { File(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureFile?.let { outState.putString("argCaptureFile", it.path) }
    }

    private val isVideo get() = flow.isVideo()
    private val isAudio get() = flow.isAudio()
    private val isImage get() = !isVideo && !isAudio

    /** Whether [source] is offered for this picker's flow and arguments. */
    private fun isOffered(source: Source): Boolean = when (source) {
        Source.TAKE_A_PHOTO -> isImage && !addOwnElements
        Source.RECORD_A_VIDEO -> isVideo
        Source.RECORD_AUDIO -> isAudio
        Source.GIF -> offerSeparateGifOption && !isAudio && !addOwnElements
        Source.SVG -> isImage && (addOwnElements || !flow.name.contains("VIDEO"))
        Source.GOOGLE_PHOTOS -> !isAudio && !addOwnElements
        Source.GOOGLE_DRIVE, Source.DROPBOX, Source.ONE_DRIVE -> true
        Source.INSTAGRAM -> isImage && !addOwnElements && !disableOnlineOptions
        Source.USE_LINK_FROM_CLIPBOARD -> !isVideo && !disableOnlineOptions
        Source.ADD_FADE -> isVideo && offerVideoTransitions
    }

    /** The test key of [source] in this picker, which is also its content description. */
    private fun testKey(source: Source): TestKey? = when {
        addOwnElements -> when (source) {
            Source.SVG -> elementPicker.button.svg
            Source.GOOGLE_DRIVE -> elementPicker.button.googleDrive
            Source.DROPBOX -> elementPicker.button.dropBox
            Source.ONE_DRIVE -> elementPicker.button.oneDrive
            Source.USE_LINK_FROM_CLIPBOARD -> elementPicker.button.useLinkFromClipboard
            else -> null
        }
        isVideo -> when (source) {
            Source.RECORD_A_VIDEO -> videoPicker.button.recordAVideo
            Source.GIF -> videoPicker.button.gif
            Source.GOOGLE_PHOTOS -> videoPicker.button.googlePhotos
            Source.GOOGLE_DRIVE -> videoPicker.button.googleDrive
            Source.DROPBOX -> videoPicker.button.dropBox
            Source.ONE_DRIVE -> videoPicker.button.oneDrive
            Source.ADD_FADE -> videoPicker.button.addFade
            else -> null
        }
        isAudio -> when (source) {
            Source.RECORD_AUDIO -> audioPicker.button.recordAudio
            Source.GOOGLE_DRIVE -> audioPicker.button.googleDrive
            Source.DROPBOX -> audioPicker.button.dropBox
            Source.ONE_DRIVE -> audioPicker.button.oneDrive
            Source.USE_LINK_FROM_CLIPBOARD -> audioPicker.button.useLinkFromClipboard
            else -> null
        }
        else -> when (source) {
            Source.TAKE_A_PHOTO -> imagePicker.button.takeAPhoto
            Source.GIF -> imagePicker.button.gif
            Source.SVG -> imagePicker.button.svg
            Source.GOOGLE_PHOTOS -> imagePicker.button.googlePhotos
            Source.GOOGLE_DRIVE -> imagePicker.button.googleDrive
            Source.DROPBOX -> imagePicker.button.dropBox
            Source.ONE_DRIVE -> imagePicker.button.oneDrive
            Source.INSTAGRAM -> imagePicker.button.instagram
            Source.USE_LINK_FROM_CLIPBOARD -> imagePicker.button.useLinkFromClipboard
            else -> null
        }
    }

    /** App sources are listed only once their app was found installed ([fetchItems]). */
    override fun getItemsOrNull(): List<Item> = Source.values().filter { isOffered(it) }.mapNotNull { source ->
        val app = source.packageName?.let { installedApps[it] ?: return@mapNotNull null }
        Item(source, app?.label ?: source.appName, app?.icon, testKey(source)?.key)
    }

    /** Looks up which source apps are installed, off the main thread, then lists the sources. */
    override fun fetchItems(refresh: Boolean) {
        lifecycleScope.launch {
            Source.values().mapNotNull { it.packageName }.forEach { loadAppInfo(it) }
            refreshFromNetwork()
        }
    }

    /** Reads the name and icon of the app [packageName] into [installedApps]; false when it is not installed. */
    suspend fun loadAppInfo(packageName: String): Boolean {
        val packageManager = context?.packageManager ?: return false
        val info = withContext(ioDispatcher) {
            try {
                val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
                AppInfo(packageManager.getApplicationLabel(applicationInfo).toString(), packageManager.getApplicationIcon(applicationInfo))
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        if (info != null)
            installedApps[packageName] = info
        else
            installedApps.remove(packageName)

        return info != null
    }

    /** Icons of apps keep their own colours; the other icons take the list's icon colour. */
    override fun getItemIconAttr(position: Int, item: Item): Int? =
        if (item.icon != null || item.source == Source.INSTAGRAM) null else super.getItemIconAttr(position, item)

    override fun onItemClick(v: View, i: Int) {
        val item = items.getOrNull(i) ?: return
        Analytics.track("Selected media source", mapOf("source" to item.source.toAnalyticsName(), "flow" to flow.name))

        when (item.source) {
            Source.TAKE_A_PHOTO -> takePhoto()
            Source.RECORD_A_VIDEO -> startForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
            Source.RECORD_AUDIO -> startForResult(Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION))
            Source.GIF -> startForResult(pickIntent("image/gif"))
            Source.SVG -> startForResult(pickIntent("image/svg+xml"))
            Source.GOOGLE_PHOTOS, Source.GOOGLE_DRIVE, Source.DROPBOX, Source.ONE_DRIVE ->
                startForResult(pickIntent(mimeType).setPackage(item.source.packageName))
            Source.INSTAGRAM -> openInstagram()
            Source.USE_LINK_FROM_CLIPBOARD -> useLinkFromClipboard()
            Source.ADD_FADE -> addFade()
        }
    }

    /** What this picker picks: videos, audio or images. */
    private val mimeType: String
        get() = if (isVideo) "video/*" else if (isAudio) "audio/*" else "image/*"

    private fun pickIntent(type: String): Intent = Intent(Intent.ACTION_GET_CONTENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(type)

    private fun startForResult(intent: Intent) {
        try {
            startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            // No app takes the request
            logThrowable(5, e)
            showToastResFromFragment(R.string.please_use_another_app_as_the_source)
        }
    }

    /** The camera writes the photo into a file of the app's cache, shared with it through the file provider. */
    private fun takePhoto() {
        val context = context ?: return
        val file = File(File(context.cacheDir, FOLDER), "photo_${System.currentTimeMillis()}.jpg").also { it.parentFile?.mkdirs() }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        captureFile = file
        startForResult(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /** Instagram's photos open in their own screen, with this picker's flow. */
    private fun openInstagram() {
        val activity = activity ?: return
        startActivity(
            Screen.INSTAGRAM_PHOTO_PICKER.toIntent()
                .setClass(activity, ContainerActivity::class.java)
                .putExtra("text", App.INSTAGRAM.title)
                .putExtra(
                    "item", bundleOf(
                        "argMediaPickingFlow" to flow.name,
                        "argAddOwnElements" to addOwnElements,
                        "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
                        "item" to arguments?.getString("item")
                    )
                )
        )
    }

    /** A web address on the clipboard is used as an online image or audio file; [UrlFromClipboardActivity] reads it. */
    private fun useLinkFromClipboard() {
        val context = context ?: return
        startActivityForResult(UrlFromClipboardActivity.createIntent(context, R.string.copy_a_link_to_use_it_here), LINK_REQUEST_CODE)
    }

    private fun useLink(uri: Uri) {
        val link = uri.toString()

        selectMedia(Media(Media.typeOnlineUrl).apply {
            url = link
            thumbUrl = link
            mediaId = link
            epochDate = System.currentTimeMillis()
            confirmedExtension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        })
    }

    /** Adds a fade transition to the video, as the transition picker does. */
    private fun addFade() {
        val animatePop = flow == MediaPickingFlow.EDITOR_VIDEO

        if (!animatePop || activity !is EditorActivity || activity is ContainerActivity)
            activity?.finish()

        BusEvent("cmdTransitionSelected", type = VideoPart.Type.FADE, mediaPickingFlow = flow).postDelayed(if (animatePop) 0L else 500L)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == LINK_REQUEST_CODE) {
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { useLink(it) }
            return
        }

        if (requestCode != REQUEST_CODE)
            return

        val photo = captureFile
        captureFile = null

        if (resultCode != Activity.RESULT_OK)
            return

        if (photo != null && photo.length() > 0L) {
            handlePickedFile(this, photo, photo.name)
            return
        }

        val uri = data?.data
        val context = context

        if (uri == null || context == null) {
            showToastResFromFragment(R.string.please_use_another_app_as_the_source)
            return
        }

        // The picked content is copied into the app's cache under its own name
        showProgress(R.string.loading)
        lifecycleScope.launch {
            var name = ""
            val (file, _) = context.resolveFile(data, uri, File(context.cacheDir, FOLDER), onFileName = { name = it })

            if (!dismissProgressDialog())
                return@launch

            if (file != null)
                handlePickedFile(this@MediaSourcePicker, file, name.ifEmpty { file.name })
            else
                showToastResFromFragment(R.string.please_use_another_app_as_the_source)
        }
    }

    /**
     * Hands [item] to the screen that opened the picker, as the other pages of the picker do: outside the editor
     * a host that is no drawer activity closes and a drawer host applies a brand kit asset itself.
     */
    fun selectMedia(item: Media) {
        val isEditorFlow = flow.isFromEditor() && activity is EditorActivity

        if (!isEditorFlow) {
            activity.let {
                if (it !is DrawerActivity)
                    it?.finish()
                else
                    item.asset?.let { asset -> it.useAsset(asset) }
            }
        }

        val event = item.asset?.let { asset ->
            BusEvent("cmdBrandKitElementSelected", identifier.toString(), obj = asset, extra = brandKitContext, flow = flow, flag = addOwnElements)
        } ?: BusEvent("cmdMediaSelected", identifier.toString(), obj = brandKitContext, item = item, flow = flow, flag = addOwnElements)

        event.postDelayed(if (isEditorFlow) 0L else 500L)
    }

    companion object {
        const val REQUEST_CODE = 9104
        const val LINK_REQUEST_CODE = 9107

        /** The installed source apps, by package name; a package that is not installed is absent. */
        val installedApps = ConcurrentHashMap<String, AppInfo>()

        /** Folder under the app's cache where picked files are copied. */
        private const val FOLDER = "picked_media"

        /**
         * Selects the picked [file], named [name] by the app it came from: an SVG is parsed first while a progress
         * dialog shows ([fetchSvgInto]); an image gets its size and orientation, a video its dimensions. False when
         * the file is no readable image.
         */
        @JvmStatic
        fun handlePickedFile(picker: MediaSourcePicker, file: File, name: String): Boolean {
            val extension = name.substringAfterLast('.', "").ifEmpty { file.extension }.lowercase(Locale.ROOT)

            if (extension == "svg") {
                picker.showProgress(R.string.loading)
                picker.lifecycleScope.launch(backgroundDispatcher) {
                    try {
                        fetchSvgInto(file, WeakRefHolder(WeakReference(picker)))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        logThrowable(6, e)
                    }
                }
                return true
            }

            val media = Media(Media.typeAsset).apply {
                assetId = name
                epochDate = file.lastModified()
                mediaId = file.path
                url = file.path
                fileUrl = file.path
                confirmedExtension = extension.takeIf { it.isNotEmpty() }
            }

            when {
                picker.isImage || extension == "gif" -> {
                    val image = ImageProvider.readImageInfo(file)

                    if (image == null) {
                        picker.showToastResFromFragment(R.string.we_could_not_process_your_request_at_this_time)
                        return false
                    }

                    media.size = Size(image.width.toFloat(), image.height.toFloat())
                    media.orientation = image.orientation
                    media.flippedHorizontally = image.flippedHorizontally
                    media.flippedVertically = image.flippedVertically
                    media.originalSize = media.size.copy()
                    media.checkedExif = true
                }
                picker.isVideo -> media.updateVideoDimensions()
            }

            picker.selectMedia(media)
            return true
        }
    }
}

/** Reads the name and icon of this app into [picker]'s list of installed apps; false when it is not installed. */
suspend fun App.loadCache(picker: MediaSourcePicker): Boolean = picker.loadAppInfo(packageName)
