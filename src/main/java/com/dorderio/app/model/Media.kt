/*
 * Models one picked picture or video, and builds it from online library, Facebook or Instagram
 * JSON. Each factory reads a record from its source, sets url, thumbUrl, mediaId, size and date,
 * and packs named renditions (small, mobile, tab, web, big) into platformPhotoSizes as JSON text.
 * prepareOnlinePhotoDictionaryForSending later turns that text back into the "data" object of an
 * outgoing payload. The media id doubles as the license id.
 */
package com.dorderio.app.model

import com.dorderio.core.util.info
import com.dorderio.core.util.verbose
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class Media(type: Int) : Licenseable(), Serializable {
    /**
     * The license id is stored in mediaId; reading it gives an empty string while mediaId is null.
     */
    override var licenseId: String
        get() = mediaId.orEmpty()
        set(value) { mediaId = value }

    var type = type
    /**
     * Both flags depend only on type, so a Media of typeLocalUrl or typeEmpty satisfies neither.
     */
    val isUploadable: Boolean
        get() = type == typeAsset || type == typeYouTubeVideo

    val isOnlinePhoto: Boolean
        get() = type == typeFacebook || type == typeInstagram || type == typeLibrary || type == typeOnlineUrl

    var fileUrl: String? = null
    var selected = false
    /**
     * Defaults to 300 by 300; each factory overwrites it with its big rendition's dimensions, and
     * thumbSize reads and writes this same field.
     */
    var size = Size(300, 300)
    var originalSize: Size? = null
    /**
     * Java serialization skips transient fields, and Media's field initializers do not run on
     * deserialization, so this reads 0f afterwards, not a factory's 1f.
     */
    @Transient
    var progress = 0f
    /**
     * Also transient, so it comes back null, while platformPhotoSizes below is kept.
     */
    @Transient
    var platformPhotoId: String? = null
    /**
     * JSON text that maps rendition names to url, width and height objects; it must stay valid
     * JSON because prepareOnlinePhotoDictionaryForSending parses it again.
     */
    var platformPhotoSizes: String? = null
    var mediaId: String? = null
    var orientation = 0
    var flippedHorizontally: Boolean = false
    var flippedVertically: Boolean = false
    var aiGenerated = false
    var backgroundRemoved = false

    /**
     * Stays 0 when fromLibraryImage or fromInstagramMedia find no date; fromFacebookMedia falls
     * back to the current time in milliseconds instead.
     */
    var epochDate: Long = 0

    @Transient var justCreated: Boolean = false

    var checkedExif: Boolean = false
    var confirmedExtension: String? = null

    var assetId: String? = null
    var assetName: String? = null
    var uploadAsyncResponse: String? = null
    var svgString: String? = null

    /**
     * Assigning null is ignored and keeps the previous size.
     */
    override var thumbSize: Size?
        get() = size
        set(value) {
            if (value != null)
                size = value
        }

    /**
     * After the base copy, mediaId takes the other item's license id, and size is replaced only
     * when the other item reports a thumbSize.
     */
    override fun copyLicenseDataFrom(other: Licenseable) {
        super.copyLicenseDataFrom(other)
        mediaId = other.licenseId
        size = other.thumbSize ?: size
    }

    /**
     * Equal means the same runtime class, type and url; selection, size, ids and flips are
     * ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Media

        if (type != other.type || url != other.url)
            return false

        return true
    }

    override fun hashCode(): Int {
        // Uses only url, which equals also compares; two equal items have the same url, so their
        // hashes agree.
        return url.hashCode()
    }

    /**
     * type starts as ANDROID and becomes INKIVE for library items, or FACEBOOK/INSTAGRAM when
     * sizes are stored, with every non-Facebook type labelled INSTAGRAM. Throws JSONException if
     * the stored text is not valid JSON.
     */
    @Throws(JSONException::class)
    fun prepareOnlinePhotoDictionaryForSending(): JSONObject {
        val dict = JSONObject()

        dict.put("type", "ANDROID")
        // org.json removes a key whose value is null, so a null mediaId leaves id out.
        dict.put("id", mediaId)
        dict.put("date", epochDate.toString())

        val desc = description

        // A null or blank description is left out rather than sent empty.
        if (!desc.isNullOrBlank())
            dict.put("comment", desc)

        if (type == typeLibrary) {
            dict.put("type", "INKIVE")
        } else {
            platformPhotoSizes?.let { platformPS ->
                verbose("desc: $platformPS")
                verbose("platformPS to string: $platformPS")
                verbose("platformPS to string2: ${JSONObject(platformPS)}")

                // The stored text is parsed again, so data is a nested object, not a quoted
                // string.
                dict.put("data", JSONObject(platformPS))
                dict.put("type", if (type == typeFacebook) "FACEBOOK" else "INSTAGRAM")
            }
        }

        return dict
    }

    companion object {
        private const val serialVersionUID = 1L

        var typeEmpty = -1

        var typeAsset = 0

        /** Picture from a local URL */
        var typeLocalUrl = 1

        /** Online library photo */
        var typeLibrary = 2

        /** Facebook photo */
        var typeFacebook = 3

        /** Instagram photo */
        var typeInstagram = 4

        /** Image from an online URL */
        var typeOnlineUrl = 5

        /** YouTube video */
        var typeYouTubeVideo = 6

        /**
         * getString and getInt throw JSONException when a required key is missing; tab_photo
         * supplies both the tab rendition and the main url.
         */
        fun fromLibraryImage(jImage: JSONObject): Media {
            val photo = Media(typeLibrary)

            photo.thumbUrl = jImage.getString("thumb_photo")
            photo.url = jImage.getString("tab_photo")
            photo.mediaId = jImage.getString("id")
            photo.epochDate = jImage.optLong("create_date")

            // optInt gives 0 for a missing key, but the big rendition below reads the same keys
            // with getInt, so such a record still fails.
            val originalWidth = jImage.optInt("original_photo_width")
            val originalHeight = jImage.optInt("original_photo_height")

            photo.size = Size(originalWidth, originalHeight)

            photo.progress = 1f

            val platformPhotoSizes = JSONObject()

            val jSmall = JSONObject()
            jSmall.put("url", jImage.getString("thumb_photo"))
            jSmall.put("width", jImage.getInt("thumb_photo_width"))
            jSmall.put("height", jImage.getInt("thumb_photo_height"))
            platformPhotoSizes.put("small", jSmall)

            val jMobile = JSONObject()
            jMobile.put("url", jImage.getString("mobile_photo"))
            jMobile.put("width", jImage.getInt("mobile_photo_width"))
            jMobile.put("height", jImage.getInt("mobile_photo_height"))
            // Each entry is a parsed copy of its rendition, so it is a separate object; small is
            // stored directly.
            platformPhotoSizes.put("mobile", JSONObject(jMobile.toString()))

            val jTab = JSONObject()
            jTab.put("url", jImage.getString("tab_photo"))
            jTab.put("width", jImage.getInt("tab_photo_width"))
            jTab.put("height", jImage.getInt("tab_photo_height"))
            platformPhotoSizes.put("tab", JSONObject(jTab.toString()))

            val jLargeWeb = JSONObject()
            jLargeWeb.put("url", jImage.getString("largeweb_photo"))
            jLargeWeb.put("width", jImage.getInt("largeweb_photo_width"))
            jLargeWeb.put("height", jImage.getInt("largeweb_photo_height"))
            platformPhotoSizes.put("web", JSONObject(jLargeWeb.toString()))

            val jBig = JSONObject()
            jBig.put("url", jImage.getString("original_photo"))
            jBig.put("width", jImage.getInt("original_photo_width"))
            jBig.put("height", jImage.getInt("original_photo_height"))
            platformPhotoSizes.put("big", JSONObject(jBig.toString()))

            photo.platformPhotoSizes = platformPhotoSizes.toString()

            return photo
        }

        /**
         * Entry 0 of images supplies big; widths and heights are copied as strings, and later
         * optInt and getInt reads convert them back to numbers.
         */
        fun fromFacebookMedia(fbMedia: JSONObject): Media {
            val facebookImages = fbMedia.getJSONArray("images")

            var jBig = JSONObject()
            jBig.put("url", facebookImages.getJSONObject(0).getString("source"))
            jBig.put("width", facebookImages.getJSONObject(0).getString("width"))
            jBig.put("height", facebookImages.getJSONObject(0).getString("height"))

            val jPlatformSizes = JSONObject()
            jPlatformSizes.put("big", jBig)

            // Tab prefers entry 2, then 1, then 0, so a record with two images uses entry 1.
            var fbSizeItem = facebookImages.optJSONObject(2)
            if (fbSizeItem == null)
                fbSizeItem = facebookImages.optJSONObject(1)
            if (fbSizeItem == null)
                fbSizeItem = facebookImages.getJSONObject(0)

            jBig = JSONObject()
            jBig.put("url", fbSizeItem.getString("source"))
            jBig.put("width", fbSizeItem.getString("width"))
            jBig.put("height", fbSizeItem.getString("height"))
            jPlatformSizes.put("tab", jBig)


            // Web is entry 0 when big fits within 1250 on both sides, or else entry 1: a 2048 by
            // 1536 big takes entry 1, while 960 by 720 takes entry 0.
            if (jPlatformSizes.getJSONObject("big").optInt("width") <= 1250 && jPlatformSizes.getJSONObject("big").optInt("height") <= 1250) {
                val jfbSizeItem = facebookImages.getJSONObject(0)
                jBig = JSONObject()
                jBig.put("url", jfbSizeItem.getString("source"))
                jBig.put("width", jfbSizeItem.getString("width"))
                jBig.put("height", jfbSizeItem.getString("height"))
                jPlatformSizes.put("web", jBig)
            } else {
                val jfbSizeItem = facebookImages.getJSONObject(1)
                jBig = JSONObject()
                jBig.put("url", jfbSizeItem.getString("source"))
                jBig.put("width", jfbSizeItem.getString("width"))
                jBig.put("height", jfbSizeItem.getString("height"))
                jPlatformSizes.put("web", jBig)
            }

            // A tab under 400 on both sides, such as 320 by 240, is replaced by a copy of web.
            if (jPlatformSizes.getJSONObject("tab").optInt("width") < 400 && jPlatformSizes.getJSONObject("tab").optInt("height") < 400) {
                jBig = JSONObject()
                jBig.put("url", jPlatformSizes.getJSONObject("web").getString("url"))
                jBig.put("width", jPlatformSizes.getJSONObject("web").getString("width"))
                jBig.put("height", jPlatformSizes.getJSONObject("web").getString("height"))
                jPlatformSizes.put("tab", jBig)
            }

            // Mobile is written only when a fourth entry exists.
            if (facebookImages.optJSONObject(3) != null) {
                val fbSizeItem3 = facebookImages.optJSONObject(3)
                jBig = JSONObject()
                jBig.put("url", fbSizeItem3.getString("source"))
                jBig.put("width", fbSizeItem3.getString("width"))
                jBig.put("height", fbSizeItem3.getString("height"))
                jPlatformSizes.put("mobile", jBig)
            }

            // Small is the last entry, which is entry 0 itself when only one image is listed.
            val fbSizeItem2 = facebookImages.getJSONObject(facebookImages.length() - 1)
            jBig = JSONObject()
            jBig.put("url", fbSizeItem2.getString("source"))
            jBig.put("width", fbSizeItem2.getString("width"))
            jBig.put("height", fbSizeItem2.getString("height"))
            jPlatformSizes.put("small", jBig)

            // The current time is kept when created_time does not match the pattern and parse
            // throws ParseException.
            var pictureDate = System.currentTimeMillis()
            var date: Date?

            val fbTimestamp = fbMedia.getString("created_time")

            try {
                date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.getDefault()).parse(fbTimestamp)
                pictureDate = date!!.time
            } catch (e: ParseException) {
                info(e)
            }

            val facebook = Media(typeFacebook)
            facebook.thumbUrl = jPlatformSizes.getJSONObject("small").getString("url")
            // The main url comes from tab and the thumbnail from small; size is parsed from big's
            // string width and height.
            facebook.url = jPlatformSizes.getJSONObject("tab").getString("url")
            facebook.size = Size(jPlatformSizes.getJSONObject("big").getInt("width"),
                jPlatformSizes.getJSONObject("big").getInt("height"))
            facebook.mediaId = fbMedia.getString("id")
            // The description is null when the record has no name field.
            facebook.description = if (fbMedia.has("name")) fbMedia.getString("name") else null
            facebook.epochDate = pictureDate
            facebook.platformPhotoSizes = jPlatformSizes.toString()
            facebook.progress = 1f
            return facebook
        }

        /**
         * The thumbnail becomes small, and standard_resolution supplies url, size and, as separate
         * parsed copies, all four larger renditions; created_time defaults to 0.
         */
        fun fromInstagramMedia(instagramMedia: JSONObject): Media {
            val insta = Media(typeInstagram)

            val thumb = instagramMedia.getJSONObject("images").getJSONObject("thumbnail")
            val standard = instagramMedia.getJSONObject("images").getJSONObject("standard_resolution")
            insta.url = standard.getString("url")
            insta.thumbUrl = thumb.getString("url")
            insta.mediaId = instagramMedia.getString("id")
            insta.size = Size(standard.getInt("width"), standard.getInt("height"))

            verbose("Media url: " + insta.url)
            verbose("Media thumbUrl: " + insta.thumbUrl)

            val platformPhotoSizes = JSONObject()

            var jSize = JSONObject()
            jSize.put("url", thumb.getString("url"))
            jSize.put("width", thumb.getInt("width"))
            jSize.put("height", thumb.getInt("height"))
            platformPhotoSizes.put("small", jSize)

            jSize = JSONObject()
            jSize.put("url", standard.getString("url"))
            jSize.put("width", standard.getInt("width"))
            jSize.put("height", standard.getInt("height"))
            platformPhotoSizes.put("mobile", JSONObject(jSize.toString()))
            platformPhotoSizes.put("tab", JSONObject(jSize.toString()))
            platformPhotoSizes.put("web", JSONObject(jSize.toString()))
            platformPhotoSizes.put("big", JSONObject(jSize.toString()))

            insta.epochDate = instagramMedia.optLong("created_time")
            insta.platformPhotoSizes = platformPhotoSizes.toString()

            insta.progress = 1f

            return insta
        }
    }
}
