package com.dorderio.app.fragments

import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.getRecyclerPaginationData
import okhttp3.FormBody

/**
 * The form of a legacy "load more" request: the page to load, 1 on a refresh, else the page after
 * the last one loaded. Credentials are appended by the request itself.
 */
fun Projects.buildNextPageParams(refresh: Boolean): FormBody.Builder =
    FormBody.Builder().add("page", (if (refresh) 1 else getRecyclerPaginationData().lastPage + 1).toString())

/** The same as [buildNextPageParams]. */
fun Projects.fetchParams(refresh: Boolean): FormBody.Builder = buildNextPageParams(refresh)
