/*
 * Captures the nullable list-of-ProjectPermission type so Gson can deserialize it.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ProjectPermission
import com.google.gson.reflect.TypeToken

class MemberListTypeToken : TypeToken<List<ProjectPermission?>?>()
