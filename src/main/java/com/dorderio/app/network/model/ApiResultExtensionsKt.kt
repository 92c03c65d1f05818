/*
 * onSuccess and onFailure run their block only for the matching ApiResult variant, then return the
 * receiver so calls can chain.
 */
package com.dorderio.app.network.model

@Suppress("UNCHECKED_CAST")
fun <D, E> ApiResult<D, E>.onSuccess(block: (D) -> Unit): ApiResult<D, E> {
    return apply {
        if (this is ApiResult.Success<*, *>)
            block.invoke(data as D)
    }
}

@Suppress("UNCHECKED_CAST")
fun <D, E> ApiResult<D, E>.onFailure(block: (Int, E?) -> Unit): ApiResult<D, E> {
    return apply {
        // Failure extends Fail, so this check also matches Failure results.
        if (this is ApiResult.Fail<*, *>)
            block.invoke(status, errorData as E?)
    }
}

/**
 * Runs for either variant and returns Unit rather than the receiver, so it can only end a chain.
 */
fun <D, E> ApiResult<D, E>.onAlways(block: () -> Unit) = block.invoke()
