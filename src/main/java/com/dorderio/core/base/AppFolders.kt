package com.dorderio.core.base

import android.content.Context
import java.io.File

/**
 * The app's cache folder.
 */
val cacheDir: File
    get() = appContext.cacheDir

@JvmName("cacheDirNow")
fun getCacheDir(): File = cacheDir

val cacheDirectory: File
    get() = cacheDir

fun cacheDirectory(): File = cacheDir

fun appCacheDir(): File = cacheDir

fun cacheFolder(): File = cacheDir

/**
 * The app's private files folder.
 */
val filesDir: File
    get() = appContext.filesDir

@JvmName("filesDirNow")
fun getFilesDir(): File = filesDir

fun appFilesDir(): File = filesDir

/**
 * The app's folder on external storage, where files handed to other apps are written; the private
 * files folder when there is no external storage.
 */
val storageDir: File
    get() = appContext.getExternalFilesDir(null) ?: filesDir

/**
 * The app's external folder for [type] (e.g. [android.os.Environment.DIRECTORY_MOVIES]), created
 * when missing; under the private files folder when there is no external storage.
 */
fun getStorageDir(context: Context, type: String): File? =
    (context.getExternalFilesDir(type) ?: File(context.filesDir, type)).takeIf { it.isDirectory || it.mkdirs() }

@JvmName("getStorageDirOf")
fun Context.getStorageDir(type: String): File? = getStorageDir(this, type)

/**
 * The folder for temporary copies of picked and converted files, created when missing.
 */
fun tempFolder(): File = File(cacheDir, "temp_content_uri_folder").apply { mkdirs() }

fun tempDir(): File = tempFolder()
