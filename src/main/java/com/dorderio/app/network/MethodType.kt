package com.dorderio.app.network

/**
 * The HTTP method of a backend request; [name] is the method as requests carry it, e.g. "GET".
 */
enum class MethodType {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE
}
