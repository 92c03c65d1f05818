/*
 * Gson TypeToken subclass capturing the generic List<Project> type despite erasure.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class ProjectListTypeTokenB : TypeToken<List<Project>>()
