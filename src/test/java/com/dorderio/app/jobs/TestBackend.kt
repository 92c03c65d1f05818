package com.dorderio.app.jobs

import com.dorderio.app.AppConfig
import com.dorderio.app.utilities.handleSignInResponse
import com.dorderio.app.utilities.manuallySwitch
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.initCount
import com.dorderio.core.base.sessionCount
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import stubs.server.BackendServer
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.StorageRegions
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import com.squareup.picasso.Picasso
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Starts the backend stand-in (stubs/server) on a free port of this machine and points the app at it through its own
 * environment override setting, as the config fetch does when it switches environments. The web site's address
 * (AppConfig.baseUrl, read once at start) is pointed there too, for the pages the app opens on the site (SSO log-in).
 */
object TestBackend {
    private var siteUrl: String? = null
    private var bearer: String? = null
    private var clientBeforeStaticHost: okhttp3.OkHttpClient? = null
    private var uploadClientBeforeBucket: okhttp3.OkHttpClient? = null
    private var picassoClientBeforeBucket: OkHttpClient? = null
    private var urlsRouted = false

    fun start(): String {
        val url = "http://stub@localhost:${BackendServer.start(0)}/"
        getDefault().edit().putString(AppConfig.PREFS_KEY_ENVIRONMENT_OVERRIDE, url).commit()
        AppConfig.prod = false
        manuallySwitch(null, false, url)
        if (siteUrl == null) siteUrl = AppConfig.baseUrl
        AppConfig.baseUrl = url
        return url
    }

    /**
     * Stops the server and forgets what the app stored (its preferences outlive the test in this JVM), and the counts of
     * open screens, as the test's screens are never closed: the next test starts a new session, as a new app would.
     */
    fun stop() {
        BackendServer.stop()
        userPreferences().edit().clear().commit()
        getDefault().edit().clear().commit()
        initCount = 0
        sessionCount = 0
        siteUrl?.let { AppConfig.baseUrl = it }
        siteUrl = null
        bearer = null
        clientBeforeStaticHost?.let { FirestarterK.client = it }
        clientBeforeStaticHost = null
        uploadClientBeforeBucket?.let { uploadClientHolder().set(uploadClientLazy(), it) }
        uploadClientBeforeBucket = null
        picassoClientBeforeBucket?.let { picassoClient().set(picassoDownloader(), it) }
        picassoClientBeforeBucket = null
    }

    /**
     * The environment override does not cover the static host (creation config, standard sizes), Google's APIs host
     * (the web fonts, `AppConfig.GOOGLE_APIS_URL`) nor the PDF service's (`AppConfig.gilesUrl`): the stand-in plays them
     * too, until [stop].
     */
    fun serveStaticHost() {
        val google = AppConfig.GOOGLE_APIS_URL.toHttpUrl().host
        if (clientBeforeStaticHost == null) clientBeforeStaticHost = FirestarterK.client
        FirestarterK.client = clientBeforeStaticHost!!.newBuilder().addInterceptor { chain ->
            val url = chain.request().url
            if (url.toString().startsWith(AppConfig.gilesUrl))
                chain.proceed(chain.request().newBuilder().url(BackendServer.baseUrl() + "giles/" + url.toString().removePrefix(AppConfig.gilesUrl)).build())
            else if (!url.host.startsWith("static.") && url.host != google) chain.proceed(chain.request())
            else chain.proceed(chain.request().newBuilder().url(BackendServer.baseUrl() + url.encodedPath.removePrefix("/assets/").removePrefix("/")).build())
        }.build()
    }

    /**
     * Uploads POST to the S3 bucket host of StorageRegions' formats, and the app builds the uploaded file's URL on it: the
     * stand-in takes the bucket's POSTs and serves the files back, until [stop]. The uploads' own client
     * (FileUpload.client, set once) gets the interceptor.
     */
    fun serveUploadBucket() {
        val hosts = StorageRegions.bucketUrlFormats.values.map { String.format(it, "bucket").toHttpUrl().host }.toSet()
        // The app also asks for the uploaded files by java.net.URL (its link pings): those go to the stand-in too, once
        // for the JVM, which takes one handler factory; the other https hosts keep the JDK's own handler.
        if (!urlsRouted) {
            urlsRouted = true
            val https = URL("https://localhost/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        if (u.host in hosts && BackendServer.port() > 0) URL(BackendServer.baseUrl() + u.file.removePrefix("/")).openConnection()
                        else URL(https, u.toExternalForm()).openConnection()
                }
            }
        }
        val bucket = Interceptor { chain ->
            val url = chain.request().url
            if (url.host !in hosts) chain.proceed(chain.request())
            else chain.proceed(chain.request().newBuilder().url(BackendServer.baseUrl() + url.encodedPath.removePrefix("/")).build())
        }
        if (uploadClientBeforeBucket == null) uploadClientBeforeBucket = FileUpload.client()
        uploadClientHolder().set(uploadClientLazy(), uploadClientBeforeBucket!!.newBuilder().addInterceptor(bucket).build())
        // The image loader shows them too (its downloader's client, set once with Picasso).
        if (picassoClientBeforeBucket == null) picassoClientBeforeBucket = picassoClient().get(picassoDownloader()) as OkHttpClient
        picassoClient().set(picassoDownloader(), picassoClientBeforeBucket!!.newBuilder().addInterceptor(bucket).build())
    }

    private fun picassoDownloader(): Any = listOf("dispatcher", "downloader").fold<String, Any>(Picasso.get()) { o, name ->
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) }

    private fun picassoClient() = picassoDownloader().javaClass.getDeclaredField("client").apply { isAccessible = true }

    private fun uploadClientLazy(): Any =
        FileUpload::class.java.getDeclaredField("client\$delegate").apply { isAccessible = true }.get(null)

    private fun uploadClientHolder() = uploadClientLazy().javaClass.getDeclaredField("_value").apply { isAccessible = true }

    /**
     * A user who has just signed up on the server and whose session the app stored, as its email sign-in does
     * (the sign-in screens themselves are driven in SignInEmailTest). Returns the server's answer.
     */
    fun signedInUser(email: String = "ana@example.com", password: String = "secret123", name: String = "Ana Lopez"): JSONObject =
        account(email, password, name).also { RuntimeEnvironment.getApplication().handleSignInResponse(it, password, false, false, null, null) }

    /** As [signedInUser], the account made and its session the one [call] uses, but not signed in on this device. */
    fun account(email: String = "ana@example.com", password: String = "secret123", name: String = "Ana Lopez"): JSONObject {
        call("POST", "api/signup", JSONObject().put("email", email).put("password", password)
            .put("first_name", name.substringBefore(' ')).put("last_name", name.substringAfter(' ', "")))
        val session = call("POST", "api/login", JSONObject().put("email", email).put("password", password))
        bearer = session.getString("token")
        return session
    }

    /** A JSON call to the server, as the signed-in user once there is one; a JSON array answer comes as {"items": […]}. */
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL("http://localhost:${BackendServer.port()}/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val text = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty().trim()
        return when {
            text.startsWith("{") -> JSONObject(text)
            text.startsWith("[") -> JSONObject().put("items", org.json.JSONArray(text))
            else -> JSONObject()
        }
    }
}
