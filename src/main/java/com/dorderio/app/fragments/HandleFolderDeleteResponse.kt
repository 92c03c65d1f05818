/*
 * Handles the server response to deleting a project folder and cleans up local state on success.
 * On 204 or 404, videos whose version equals the folder id are reset. Stored PDFs tagged with the
 * folder id are untagged, saved again with folder 0 and moved to the front of the saved list. The
 * folder is then dropped from the cache for dataKey and removed, and a bus event asks listeners to
 * refresh. Any other status dismisses the progress dialog and may show an error.
 */
package com.dorderio.app.fragments

import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.cacheFolders
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.getPreferences
import com.dorderio.app.utilities.showError
import com.dorderio.core.base.edit2
import com.dorderio.core.base.getLong
import com.dorderio.core.base.gson
import com.dorderio.core.base.remove2
import com.dorderio.core.util.error
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal fun ProjectFolders.handleFolderDeleteResponse(dataKey: String, item: ProjectFolder, result: ApiResult<JSONObject>) {
    // 204 means the folder was deleted and 404 means it is already gone on the server, so both run
    // the same local cleanup.
    when (result.status) {
        204,
        404 -> {
            dismissProgressDialog()

            // Reset the videos that were in the deleted folder
            VideoProject.loadProjects().toList().asSequence().filter { it.isVideoInFolder(item) }.forEach { video ->
                video.version = 0
                video.notifyUpdated(true, false)
            }

            val preferences = getPreferences()
            val jsonPdfsTypeToken = object : TypeToken<MutableList<String>>() {}
            // The PDF URL list is stored as a JSON array string, and a missing key falls back to
            // an empty array.
            val jsonPdfs = preferences.getString("prefsKeyPdfUrls", "[]")!!
            val jsonPdfsType = jsonPdfsTypeToken.type
            var pdfsSafe: MutableList<String>? = try {
                gson.fromJson<MutableList<String>>(jsonPdfs, jsonPdfsType)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Only a duplicate-key syntax error gets a retry; any other failure is logged and
                // yields null.
                if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)
                    // Parsing into a generic object drops duplicate keys, then the cleaned JSON is parsed again
                    try {
                        gson.fromJson<Any>(jsonPdfs, object : TypeToken<Any>() {}.type)
                            ?.let { gson.fromJson<MutableList<String>>(it.toJsonString(), jsonPdfsType) }
                    } catch (e1: CancellationException) {
                        throw e1
                    } catch (e1: Throwable) {
                        error(Exception("$jsonPdfsType cannot be deserialized from $jsonPdfs", e1))
                        null
                    }
                } else {
                    error(Exception("$jsonPdfsType cannot be deserialized from $jsonPdfs", e))
                    null
                }
            }

            // If the stored list could not be read, an empty list is parsed with the same
            // fallback, which the non-null assertion below relies on.
            if (pdfsSafe == null) {
                val defaultType = jsonPdfsTypeToken.type
                pdfsSafe = try {
                    gson.fromJson<MutableList<String>>("[]", defaultType)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                        ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)
                        try {
                            gson.fromJson<Any>("[]", object : TypeToken<Any>() {}.type)
                                ?.let { gson.fromJson<MutableList<String>>(it.toJsonString(), defaultType) }
                        } catch (e1: CancellationException) {
                            throw e1
                        } catch (e1: Throwable) {
                            error(Exception("$defaultType cannot be deserialized from []", e1))
                            null
                        }
                    } else {
                        error(Exception("$defaultType cannot be deserialized from []", e))
                        null
                    }
                }
            }

            val pdfs = pdfsSafe!!

            var changed = false

            // Iterates over a copy because pdfs is reordered inside the loop. Each match is moved
            // to index 0, so with [a, b, c] where b and c match, the result is [c, b, a].
            pdfs.toList().forEach { pdf ->
                val filePath = preferences.getString("prefsKeyPdfFilePathForUrl_$pdf", pdf)!!

                // A path with no stored folder id is not expected to match item.folderId, so
                // PDFs outside this folder are left alone.
                if (preferences.getLong("prefsKeyPdfFolderIdForPath_$filePath") == item.folderId) {
                    // The folder tag is dropped and the project is saved again with folder id 0,
                    // which detaches it from the deleted folder.
                    preferences.remove2("prefsKeyPdfFolderIdForPath_$filePath")
                    pdfs.remove(pdf)
                    pdfs.add(0, pdf)
                    changed = true

                    Project.save(
                        Project.createProjectFromUrl(pdf, preferences, filePath = filePath, folderId = 0L),
                        activity,
                        preferences
                    )
                }
            }

            // The list is written back only when at least one PDF moved, so unchanged lists cause
            // no preferences write.
            if (changed) {
                val editor = preferences.edit2()
                val jsonPdfsNew = gson.toJson(pdfs, object : TypeToken<List<String>>() {}.type)
                editor.putString("prefsKeyPdfUrls", jsonPdfsNew).apply()
            }

            // Drops the deleted folder from the cached list for dataKey and caches the rest;
            // nothing happens when no entry is cached.
            Cache.folderItems[dataKey]?.filterNot { it.isSameFolder(item) }
                ?.also { cacheFolders(dataKey, it) }

            remove(item)

            // Tells listeners to refresh folders and passes this object's hash code with the
            // event.
            BusEvent("cmdUpdateProjectFolders", hashCode()).postDelayed()
        }
        else -> {
            // The error is shown only when dismissProgressDialog returns true.
            if (dismissProgressDialog())
                showError()
        }
    }
}

/**
 * A video counts as being in the folder when its version equals the folder id.
 */
private fun VideoProject.isVideoInFolder(folder: ProjectFolder) = version == folder.folderId

/**
 * Folders are matched by folderId alone.
 */
private fun ProjectFolder.isSameFolder(folder: ProjectFolder) = folder.folderId == folderId
