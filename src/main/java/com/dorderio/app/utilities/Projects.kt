package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.Project
import com.dorderio.core.base.gson
import com.dorderio.core.util.reportException
import com.dorderio.core.util.toJson
import org.json.JSONObject
import java.util.concurrent.CancellationException

/*
 * Projects handed between screens travel as JSON under "argProject", in an intent's extras or a
 * fragment's arguments. A missing or unreadable project reads as null.
 */

private const val ARG_PROJECT = "argProject"

/**
 * The project in [json]; [version] and [flags] are accepted for the callers that name the format
 * of the JSON they hold, which Gson reads the same way.
 */
@Suppress("UNUSED_PARAMETER")
fun parseProject(json: Any?, version: Int = 0, flags: Int = 0): Project? {
    val text = when (json) {
        null -> return null
        is String -> json.takeIf { it.isNotBlank() } ?: return null
        else -> json.toString()
    }
    return try {
        gson.fromJson(text, Project::class.java)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        reportException(e)
        null
    }
}

fun JSONObject.parseProject(flags: Int = 0): Project? = parseProject(this, flags = flags)

fun JSONObject.toProject(version: Int = 0): Project? = parseProject(this, version)

fun jsonToProject(json: JSONObject, flags: Int = 0): Project? = parseProject(json, flags = flags)

fun projectFrom(json: JSONObject): Project? = parseProject(json)

// Intents ----------------------------------------------------------------------------------------

fun Intent.projectFromIntent(): Project? = parseProject(getStringExtra(ARG_PROJECT))

@JvmName("projectOf")
fun projectFromIntent(intent: Intent?): Project? = intent?.projectFromIntent()

@get:JvmName("getProjectFromIntentExtra")
val Intent.projectFromIntent: Project? get() = projectFromIntent()

fun Intent.parseProject(): Project? = projectFromIntent()

val Intent.project: Project? get() = projectFromIntent()

val Intent.projectExtra: Project? get() = projectFromIntent()

fun Intent.projectExtra(): Project? = projectFromIntent()

val Intent.projectFromJson: Project? get() = projectFromIntent()

// Arguments --------------------------------------------------------------------------------------

fun Bundle.toProject(): Project? = parseProject(getString(ARG_PROJECT))

fun Bundle?.projectFromArgs(): Project? = this?.toProject()

@JvmName("projectOfArgs")
fun projectFromArgs(bundle: Bundle?): Project? = bundle?.toProject()

fun projectFrom(bundle: Bundle?): Project? = bundle?.toProject()

fun Bundle.readProject(): Project? = toProject()

@JvmName("readProjectOf")
fun readProject(bundle: Bundle?): Project? = bundle?.toProject()

val Bundle.projectFromArguments: Project? get() = toProject()

// Loading and opening ----------------------------------------------------------------------------

/**
 * Loads the project from the server; [callback] gets null when that failed.
 */
fun Activity.loadProject(projectId: String?, callback: (Project?) -> Unit) = fetchProject(projectId, callback)

fun Activity.runWithProject(projectId: String?, callback: (Project?) -> Unit) = fetchProject(projectId, callback)

/**
 * Shows the project in the viewer; [action] is the intent action that brought the file. With a
 * [requestCode] of 0 or more the viewer reports back; [newTask] starts it on its own and
 * [finish] closes this screen.
 */
fun Activity.openProject(project: Project, action: String? = null, newTask: Boolean = false, finish: Boolean = false, requestCode: Int = -1) {
    val intent = Intent(this, ViewerActivity::class.java)
        .putExtra(ARG_PROJECT, project.toJson())
        .putExtra("argAction", action)
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    @Suppress("DEPRECATION")
    if (requestCode >= 0) startActivityForResult(intent, requestCode) else startActivity(intent)
    if (finish) finish()
}
