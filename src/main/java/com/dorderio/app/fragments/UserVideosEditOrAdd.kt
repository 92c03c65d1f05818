package com.dorderio.app.fragments

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.createFragmentIntent
import com.dorderio.businesscards.R
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showSafely

/** The brand kit a picked video is added to, as the picker passed it; null when none was. */
internal val UserVideos.brandKitContext: BrandKitContext?
    get() = arguments?.getInt("argBrandKitContext", -1)?.takeIf { it > -1 }?.let { BrandKitContext.values()[it] }

/** Whether a picked video is to be published to YouTube, as the picker passed it. */
internal val UserVideos.publishToYouTube: Boolean
    get() = arguments?.getBoolean("argYouTube") == true

/**
 * Asks whether to edit [project] in the video editor first or to add it as it is, to the brand
 * kit, folder and YouTube target this screen was opened with.
 */
internal fun UserVideos.askUserToEditOrAddWithDefaults(project: VideoProject) {
    val folderId = arguments?.getLong("argFolderId") ?: 0L
    val useInEditor = arguments?.getBoolean("argUseInEditorAfterUploadToBrandKit") == true

    alertCompat(R.string.edit_your_videos_for_free_using_our_video_editor, action = {
        positiveButton(R.string.edit) {
            createFragmentIntent(
                *listOfNotNull(
                    "argProjectId" to project.id,
                    brandKitContext?.let { "argBrandKitContext" to it.ordinal },
                    "argFolderId" to folderId,
                    "argYouTube" to publishToYouTube,
                    "argUseInEditorAfterUploadToBrandKit" to useInEditor
                ).toTypedArray()
            )?.let { intent -> startActivity(intent) }
        }
        negativeButton(R.string.add_video) {
            activity?.let { activity ->
                project.save(
                    activity,
                    contextToAddResult = brandKitContext,
                    assetsFolderToAddResult = folderId,
                    useInEditorAfterUploadToBrandKit = useInEditor,
                    publishToYouTube = publishToYouTube
                )
            }
        }
    }).showSafely()
}
