package com.dorderio.app.utilities

import com.dorderio.app.model.Company
import org.json.JSONObject

/** Id that stands for "no company yet"; the server holds no company under it. */
fun placeholderCompanyId(): Long = 0L

/** The local stand-in answered for [placeholderCompanyId] instead of asking the server. */
fun placeholderCompany(): Company =
    Company(JSONObject().put("id", placeholderCompanyId()).put("name", "").put("domain", ""), individual = true)
