/*
 * Inserts a duplicated project directly after its source, both in the stored project order and
 * through the receiver's add. The stored order is a JSON array of ids under one usage-preferences
 * key. Reading it can go through three stages: a typed parse, then a loose parse and retry when
 * the error mentions duplicate keys, and, if the result is still null, the same steps run on an
 * empty array. The new id is then inserted, the list is written back with apply, and the duplicate
 * is added at position + 1.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.usagePreferences
import com.dorderio.core.base.edit2
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException

private fun Projects.saveDuplicatedProject(position: Int, duplicate: VideoProject) {
    setMainProgressVisibility(View.GONE)

    val prefs = usagePreferences
    // A missing key reads as an empty JSON array.
    val all = usagePreferences.getString("prefsKeyVideoProjects", "[]")!!

    val listTypeToken = ProjectListTypeToken()
    var videoProjects: Any? = try {
        gson.fromJson<Any?>(all, listTypeToken.type)
    } catch (t: CancellationException) {
        throw t
    } catch (t: Throwable) {
        // On duplicate keys, parse loosely and retry with the re-serialized JSON
        if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
            logThrowable(5, Exception("Duplicate JSON key, falling back to remove duplicates and retry", t))

            try {
                // Parses into an untyped value first, then runs the typed parse again on its
                // re-serialized JSON; any failure here is reported and yields null.
                val dedupedJsonObject = gson.fromJson(all, DedupeObjectTypeToken())
                val dedupedList = dedupedJsonObject?.let { gson.fromJson<Any?>(it.toJsonString(), listTypeToken.type) }

                dedupedList
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                error(Exception("${listTypeToken.type} cannot be deserialized from $all", t))

                null
            }
        } else {
            error(Exception("${listTypeToken.type} cannot be deserialized from $all", t))
            null
        }
    }

    // A null result from any failed or null parse falls back to parsing an empty array.
    if (videoProjects == null) {
        videoProjects = try {
            gson.fromJson<Any?>("[]", listTypeToken.type)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // On duplicate keys, parse loosely and retry with the re-serialized JSON
            if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                logThrowable(5, Exception("Duplicate JSON key, falling back to remove duplicates and retry",
                    t
                ))

                try {
                    val dedupedJsonObject = gson.fromJson("[]", EmptyDedupeObjectTypeToken())
                    val dedupedList = dedupedJsonObject?.let { gson.fromJson<Any?>(it.toJsonString(), listTypeToken.type) }

                    dedupedList
                } catch (t: CancellationException) {
                    throw t
                } catch (t: Throwable) {
                    error(Exception("${listTypeToken.type} cannot be deserialized from []", t))

                    null
                }
            } else {
                error(Exception("${listTypeToken.type} cannot be deserialized from []", t))
                null
            }
        }
    }

    // The cast relies on ProjectListTypeToken producing a mutable list of id strings.
    val list = videoProjects as MutableList<String>
    // With ids [a, b, c], position 1 is below lastIndex 2, so the id goes in at index 2. Position
    // 2 or higher appends, which puts it at index 3.
    if (position < list.lastIndex)
        list.add(position + 1, duplicate.id)
    else
        list.add(duplicate.id)

    // apply saves the preferences asynchronously, and the same list is serialized with the write
    // token.
    prefs.edit2().putString("prefsKeyVideoProjects", gson.toJson(videoProjects, ProjectListWriteTypeToken().type)).apply()

    add(position + 1, duplicate)
}
