/*
 * A property reference to LibraryAsset.jo, usable as a getter function.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.LibraryAsset

private val jo = LibraryAsset::jo
