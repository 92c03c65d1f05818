/*
 * Polls a URL, typically an S3 object that is still being generated, until it answers HTTP 200,
 * and opens connections to links that should already exist. runPingingCycleFor pings through
 * pingUrl every 2.5 s and recurses until it succeeds, reaches its iteration limit, or keepPinging
 * vetoes and it yields null. pingGeneratingLinkWithRetries chains up to four such rounds. pingUrl
 * records each received status code in CounterRegistry.counts keyed by URL and removes the entry
 * when no response arrives, and the retry logic reads that map to tell a server that answered from
 * a failed connection. Network work runs on ioDispatcher, and disconnects are launched as separate
 * coroutines.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.network.clearCachedUrl
import com.dorderio.app.network.errorCodeOf
import com.dorderio.app.network.isUnrecoverable
import com.dorderio.businesscards.R
import com.dorderio.core.base.getPreferences
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.verbose
import com.dorderio.core.util.warn
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.getViewModelScope
import com.dorderio.core.util.lifecycleScopeOf
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ping every 2.5s for a maximum of [timeoutSeconds] seconds.
 * @param timeoutSeconds Timeout in seconds (eg. 40s = 16 pings)
 */
suspend fun <T> T.pingForLinkThatIsGenerating(
    url: String,
    timeoutSeconds: Int = 45,
    keepPinging: (suspend (T, url: String) -> Boolean)? = null
): Boolean? {
    info("pingForLinkThatIsGenerating ${url.hideUrl()} START")
    val startTime = System.currentTimeMillis()
    // Starts at iteration 1 with 2.5 s between pings; startTime is used only to log elapsed
    // seconds. A null result means keepPinging stopped the cycle, so nothing is logged and null is
    // passed on.
    val requestSuccessful = runPingingCycleFor(url, 1, 2.5f, startTime, timeoutSeconds, keepPinging)
    if (requestSuccessful != null)
        info("pingForLinkThatIsGenerating ${url.hideUrl()} ${if (requestSuccessful) "SUCCESS" else "FAILED"}")
    return requestSuccessful
}

/**
 * Runs up to four polling rounds in the caller's view-model scope, and the onConnectionTrouble
 * message escalates between rounds. A round is retried only while CounterRegistry holds a status
 * code for the URL, meaning the server answered with something other than 200. A missing entry
 * ends the chain with completion(false, false), and a null round result ends it without calling
 * completion.
 */
fun <T : Context> pingGeneratingLinkWithRetries(url: String, caller: T, numberOfPages: Int = 1, keepPinging: suspend (T, url: String) -> Boolean, onConnectionTrouble: suspend (T, stringRes: Int) -> Unit, completion: suspend (T, isSuccess: Boolean, ping: Boolean) -> Unit) {
    launchSafely(lifecycleScope = caller.getViewModelScope()) {
        // The budget grows with page count: one page gives 40 + 5 = 45 s, about 18 pings at 2.5 s,
        // and three pages give 55 s.
        val pingSeconds = 40 + numberOfPages * 5

        val typePing = caller.pingForLinkThatIsGenerating(
            url,
            pingSeconds,
            keepPinging
        )
        
        if (typePing != null) {
            if (typePing) {
                completion(caller, true, true)
            } else {
                // Status code of this round's last ping, or null when that ping got no HTTP
                // response.
                val pingResult = CounterRegistry.counts[url]
                
                if (pingResult == null) {
                    completion(caller, false, false)
                } else {
                    if (pingResult == 403) {
                        // The duration is split into minutes and seconds, so 45 s logs as 0m 45s.
                        warn("S3 download ping 1 returned 403 after ${pingSeconds / 60}m ${pingSeconds % 60}s")
                    }

                    onConnectionTrouble(caller, R.string.our_servers_are_busy_etc)
                    val typePing2 = caller.pingForLinkThatIsGenerating(url, pingSeconds, keepPinging)
                    
                    if (typePing2 != null) {
                        if (typePing2) {
                            completion(caller, true, true)
                        } else {
                            val containsKey = CounterRegistry.counts.containsKey(url)
                            
                            if (!containsKey) {
                                completion(caller, false, false)
                            } else {
                                // This compares the code saved from the latest round.
                                if (CounterRegistry.counts[url] == 403) {
                                    error(S3Ping2Exception("S3 download ping 2 returned 403 after ${pingSeconds / 60}m ${pingSeconds % 60}s"))
                                }

                                onConnectionTrouble(caller, R.string.our_servers_are_very_busy_etc)
                                // Rounds three and four get a longer budget: one page gives 40 +
                                // 10 = 50 s.
                                val pingSeconds3 = 40 + numberOfPages * 10
                                val typePing3 = caller.pingForLinkThatIsGenerating(url, pingSeconds3, keepPinging)
                                
                                if (typePing3 != null) {
                                    if (typePing3) {
                                        completion(caller, true, true)
                                    } else {
                                        val containsKey3 = CounterRegistry.counts.containsKey(url)
                                        
                                        if (!containsKey3) {
                                            completion(caller, false, false)
                                        } else {
                                            if (CounterRegistry.counts[url] == 403) {
                                                error(S3Ping3Exception("S3 download ping 3 returned 403 after ${pingSeconds3 / 60}m ${pingSeconds3 % 60}s"))
                                            }

                                            onConnectionTrouble(caller, R.string.our_servers_are_extremely_busy_etc)
                                            val typePing4 = caller.pingForLinkThatIsGenerating(url, pingSeconds3, keepPinging)
                                            // Read right after the final round, so the code
                                            // belongs to that round.
                                            val pingResult4 = CounterRegistry.counts[url]

                                            if (typePing4 != null) {
                                                if (pingResult4 != null && pingResult4 == 403) {
                                                    error(S3FinalPingException("S3 download final ping returned 403 after ${pingSeconds3 / 60}m ${pingSeconds3 % 60}s for $url"))
                                                }

                                                // The ping flag is true when the round succeeded or
                                                // the server at least returned a status code, and
                                                // false only when the last attempt got no response.
                                                completion(caller, typePing4, typePing4 || pingResult4 != null)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs a single polling round in the scope that lifecycleScopeOf resolves from the caller, and
 * skips completion when keepPinging ended the round early.
 */
fun <T> pingGeneratingLinkInScope(
    url: String,
    caller: T,
    timeoutSeconds: Int = 45,
    keepPinging: (suspend (T, url: String) -> Boolean)? = null,
    completion: suspend (T, isSuccess: Boolean) -> Unit
) {
    val scope = lifecycleScopeOf(caller)

    launchSafely(lifecycleScope = scope) {
        val status = caller.pingForLinkThatIsGenerating(url, timeoutSeconds, keepPinging)

        if (status != null)
            completion(caller, status)
    }
}

/**
 * Returns true only for HTTP 200. The response code is stored in CounterRegistry.counts before it
 * is checked, so retry logic can see the last code even after a failure, while errors remove the
 * entry.
 */
suspend fun pingUrl(url: String): Boolean =
    pingUrlConnection(url).let { (connection, _) ->
        if (connection == null) return false
        withContext(ioDispatcher) {
            var statusCode: Int? = null

            try {
                val responseCode = connection.responseCode
                CounterRegistry.counts[url] = responseCode

                // For client errors and 503, the S3 request-id headers are logged, but only when
                // x-amz-request-id is present.
                if (responseCode in 400..500 || responseCode == 503) {
                    val amzRequestId = connection.headerFields["x-amz-request-id"]
                    val amzId2 = connection.headerFields["x-amz-id-2"]

                    if (amzRequestId != null) {
                        info("S3 ping $responseCode, x-amz-request-id=$amzRequestId, x-amz-id-2=$amzId2")
                    }
                }

                statusCode = responseCode
            } catch (e: CancellationException) {
                throw e // Job cancelled, propagate
            } catch (e: IOException) {
                // This local shadows the outer statusCode, which stays null, so the ping evaluates
                // to false. An unrecoverable code also drops the cached URL.
                val statusCode = e.errorCodeOf
                if (statusCode.isUnrecoverable)
                    url.clearCachedUrl()
                info(e)

                CounterRegistry.counts.remove(url)
            } catch (e: Throwable) {
                warn(e)

                CounterRegistry.counts.remove(url)
            } finally {
                // The disconnect runs as a child of the withContext scope, so withContext waits
                // for it before returning.
                launch { connection.disconnect() }
            }

            statusCode
        } == 200
    }

/**
 * Opens the URL once with timeoutSeconds as the connect timeout and reports the code read from the
 * response, or the error code derived from a failed open or read. The connection is returned only
 * when keepConnectionOpen is set and the response code was read.
 */
suspend fun pingForExistingLink(
    url: String,
    timeoutSeconds: Int = 45,
    action: String = "Ping",
    keepConnectionOpen: Boolean = false
): Pair<HttpURLConnection?, Int?> =
    withContext(ioDispatcher) {
        info("pingForExistingLink ${url.hideUrl()} START")
        // Seconds are converted for the connect timeout, so 45 becomes 45000 ms.
        val (connection, errorCode) = pingUrlConnection(url, TimeUnit.SECONDS.toMillis(timeoutSeconds.toLong()))
        // Starts from the error code of a failed open, so that code is reported when no connection
        // exists.
        var statusCode: Int? = errorCode
        var connectionOrNull: HttpURLConnection? = null
        
        if (connection != null) {
            try {
                statusCode = connection.responseCode
                connectionOrNull = connection
            } catch (e: CancellationException) {
                // Disconnects are launched in Dorderio.appScope rather than in this coroutine, so
                // they are still launched while this job is being cancelled.
                Dorderio.appScope.launch { connection.disconnect() }
                throw e // Job cancelled, propagate
            } catch (e: IOException) {
                Dorderio.appScope.launch { connection.disconnect() }
                statusCode = e.errorCodeOf
                if (statusCode.isUnrecoverable)
                    url.clearCachedUrl()
                info(e)
            } catch (e: Throwable) {
                Dorderio.appScope.launch { connection.disconnect() }
                warn(e)
            }
        }
        
        // Without keepConnectionOpen, the connection is closed and dropped even after a successful
        // read. On error paths this repeats a disconnect that was already launched.
        if (!keepConnectionOpen) {
            Dorderio.appScope.launch { connection?.disconnect() }
            connectionOrNull = null
        }

        if (statusCode != 200)
            info("${action} failed for ${url.hideUrl()}: $statusCode")

        connectionOrNull to statusCode
    }

/**
 * Hands an open connection to completion, which owns it while it returns true. Returning false, a
 * throw from completion, a failed ping or an inactive scope each lead to a disconnect in
 * Dorderio.appScope.
 */
fun <T> pingForExistingLinkInScope(
    url: String,
    caller: T,
    timeoutSeconds: Int = 45,
    action: String = "Ping",
    completion: suspend (T, connection: HttpURLConnection?, statusCode: Int?) -> Boolean
) {
    var connection: HttpURLConnection? = null
    var statusCode: Int? = null
    val scope = lifecycleScopeOf(caller)

    // The ping result goes into the outer variables because the trailing handler, which receives a
    // throwable or null, runs after the block and needs them.
    launchSafely(scope, {
        val (conn, sc) = pingForExistingLink(url, timeoutSeconds, action, keepConnectionOpen = true)
        connection = conn
        statusCode = sc
    }) { throwable ->
        if (scope.isActive && throwable == null) {
            launchSafely(scope, {
                // The connection is only kept open while the completion asks for it
                if (!completion(caller, connection, statusCode))
                    Dorderio.appScope.launch { connection?.disconnect() }
            }) {
                // If completion throws, the connection is closed as if completion had returned
                // false.
                if (it != null) {
                    Dorderio.appScope.launch { connection?.disconnect() }
                }
            }
        } else {
            Dorderio.appScope.launch { connection?.disconnect() }
        }
    }
}

/**
 * @param timeout Connect timeout in milliseconds, null keeps the default.
 */
suspend fun pingUrlConnection(url: String, timeout: Long? = null): Pair<HttpURLConnection?, Int?> =
    withContext(ioDispatcher) {
        var connection: HttpURLConnection? = null
        
        try {
            // Rewrites the generic S3 host to the one stored under prefsKeyS3PingResolver, with
            // the us-east-1 endpoint as the default. URLs without that host are left unchanged.
            val regionAwareUrl = url.replace("s3.amazonaws.com", getPreferences().getString("prefsKeyS3PingResolver", "s3.us-east-1.amazonaws.com")!!)

            // openConnection only creates the connection object; the request is sent when a caller
            // reads responseCode.
            val urlConnection = URL(regionAwareUrl).openConnection() as HttpURLConnection
            connection = urlConnection
            urlConnection.apply {
                // Use HEAD unless the last path segment carries query parameters
                val queryString = url.substringAfterLast('/')
                // For example, .../card.pdf is sent as HEAD, while .../card.pdf?sig=abc keeps the
                // default GET. A bare trailing ? still gets HEAD.
                if (!queryString.contains('?') || !queryString.substringAfterLast('?').contains('='))
                    requestMethod = "HEAD"
                // Only the connect timeout is set; reads use the connection's default.
                timeout?.let { connectTimeout = it.toInt() }
            }
            
            connection to null
        } catch (e: CancellationException) {
            launch { connection?.disconnect() }
            throw e // Job cancelled, propagate
        } catch (e: IOException) {
            launch { connection?.disconnect() }
            val statusCode = e.errorCodeOf
            if (statusCode.isUnrecoverable)
                url.clearCachedUrl()
            info(e)
            
            // No connection is returned, only the status code derived from the exception.
            null to statusCode
        } catch (e: Throwable) {
            launch { connection?.disconnect() }
            warn(e)

            null to null
        }
    }

/**
 * Performs one ping per recursion level. The limit is timeoutSeconds / waitPerIteration, at least
 * 1: with 45 s and 2.5 s it is 18, so iterations 1 to 18 ping and the 19th returns false. Each
 * failed ping also waits the full interval, so the wall-clock time exceeds timeoutSeconds by the
 * time the requests take.
 */
private suspend fun <T> T.runPingingCycleFor(url: String, iteration: Int, waitPerIteration: Float, startTime: Long, timeoutSeconds: Int = 45, keepPinging: (suspend (T, url: String) -> Boolean)? = null): Boolean? =
    withContext(ioDispatcher) {
        val allowedIterations = max(1f, (timeoutSeconds / waitPerIteration))
        val diff = (System.currentTimeMillis() - startTime).toInt() / 1000

        verbose("Ping static check cycle: $iteration, allowedIters: $allowedIterations, url: $url seconds passed: $diff")

        // keepPinging is checked before the limit, so a veto returns null even after the budget is
        // spent. A null callback never stops the cycle.
        if (keepPinging?.invoke(this@runPingingCycleFor, url) == false) {
            verbose("Ping cycle cancelled")

            return@withContext null
        }

        if (iteration > allowedIterations)
            return@withContext false

        val success = pingUrl(url)

        if (success)
            true
        else {
            // A wait of 2.5 s becomes a 2500 ms delay.
            delay((waitPerIteration * 1000).toLong())
            this@runPingingCycleFor.runPingingCycleFor(url, iteration + 1, waitPerIteration, startTime, timeoutSeconds, keepPinging)
        }
    }
