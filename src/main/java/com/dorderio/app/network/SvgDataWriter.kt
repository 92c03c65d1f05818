/*
 * Takes the "content" string from the API result's JSON object and turns it into SvgData with
 * toSvgData. It then copies that SvgData's input stream into this file output stream inside
 * useSuspending and returns the SvgData.
 */
package com.dorderio.app.network

import android.util.LongSparseArray
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.app.utilities.toSvgData
import com.dorderio.core.util.useSuspending
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

suspend fun FileOutputStream.writeSvgData(
    apiResult: ApiResult<*>,
    svgFontsCssFile: File,
    id: Long,
    project: Project,
    format: Format,
    usedFonts: MutableMap<String, MutableList<String>>,
    usedFontsById: Map<String, HashMap<String, MutableList<HashMap<String, Any>>>>,
    imageUrlReplacement: LongSparseArray<MutableMap<String, String>>?,
    quality: String,
    transparent: Boolean
): SvgData = useSuspending { fos ->
    val svgJson = (apiResult.result as JSONObject).getString("content")
    // The flag after the project id is true for every format except PDF. The flag after
    // imageUrlReplacement is true only when the requested quality equals the format's own quality.
    val svgData = svgJson.toSvgData(
        svgFontsCssFile,
        id,
        project.encodedId,
        project.id,
        format != Format.PDF,
        usedFonts,
        usedFontsById,
        imageUrlReplacement,
        quality == format.quality,
        transparent
    )

    svgData.toInputStream().useSuspending { it.copyTo(fos) }

    svgData
}
