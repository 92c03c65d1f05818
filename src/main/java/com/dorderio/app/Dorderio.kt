package com.dorderio.app

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.dispatch.CoroutineDispatchers
import com.dorderio.app.activity.main.checkUnreadNotifications
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.VersionedEndpointsRepository
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.PaymentRepository
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.Repository
import com.dorderio.app.network.UserRepository
import com.dorderio.app.utilities.Session
import com.dorderio.app.utilities.SessionListener
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.portLegacyPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.SessionManager
import com.dorderio.core.base.appPrefs
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getStringByRes
import com.dorderio.core.base.initContext
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerDataAges
import com.dorderio.core.base.sessionCount
import com.dorderio.core.util.setupPicasso
import com.dorderio.core.util.tryNoLog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.onesignal.OSNotification
import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.SentryId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.Response
import app.platform.multiplatformLogger
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/**
 * The application. Hilt fills the injected fields before [onCreate] runs; the companion hands the
 * shared repositories, the app scope and the current config to code without an injector. It also
 * keeps the push subscription registered ([SubscriptionObserver]) for the whole process.
 */
class Dorderio : Hilt_Dorderio(), SubscriptionObserver {
    lateinit var injectedRepository: Repository

    lateinit var injectedConfigRepository: ConfigRepository

    lateinit var injectedUserRepository: UserRepository

    lateinit var injectedFormatsCache: FormatsRepository

    lateinit var injectedVersionedEndpointsRepository: VersionedEndpointsRepository

    lateinit var injectedSizeRepository: SizeRepository

    lateinit var injectedDesignRepository: DesignRepository

    lateinit var injectedPaymentRepository: PaymentRepository

    lateinit var dispatchers: CoroutineDispatchers

    /** The user the push subscription is being registered for. */
    override var userId: String = ""

    init {
        instance = this
    }

    override fun onCreate() {
        // Hilt_Dorderio injects the fields first, then the platform start-up runs.
        super<Hilt_Dorderio>.onCreate()

        initContext(this)
        // The theme chosen in the settings (a night-mode integer, -1 following the system) applies from the start.
        AppCompatDelegate.setDefaultNightMode(appPrefs().getStringByRes(R.string.prefsKeyTheme, "-1").toInt())
        multiplatformLogger = DorderioLogger()
        // Images load through the app's HTTP client; Picasso keeps the first singleton of the process.
        tryNoLog { setupPicasso(httpClient()) }

        SentryAndroid.init(this, DorderioSentryOptionsConfigurer() as Sentry.OptionsConfiguration<SentryAndroidOptions>)
        Sentry.configureScope(DorderioSentrySetupFunction())
        Sentry.configureScope(DorderioSentryEventHandler())

        FirebaseRemoteConfig.getInstance().run {
            setConfigSettingsAsync(remoteConfigSettings { DorderioRemoteConfigSettingsFunction().invoke(this) })
            fetchAndActivate()
        }

        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        registerActivityLifecycleCallbacks(PendingActionRunner())
        registerActivityLifecycleCallbacks(com.dorderio.core.base.SessionListener())
        AppHooks.fragmentCallbacks = AppFragmentLifecycleListener()
        AppHooks.recyclerCache = RecyclerDataAges()

        AppHooks.sessionListener = SessionListener(injectedRepository, appScope, dispatchers)
        // Screens opened to start a session (argStartSession) start it here; without autoEnter the
        // session start waits for the user.
        SessionManager.starter = SessionManager.Starter { activity, autoEnter ->
            AppHooks.sessionListener?.onSessionStart(activity, deferred = !autoEnter)
        }

        // Ports preferences of older versions; it also starts the async migrations after an upgrade.
        portLegacyPreferences()

        // Listens for the push subscription commands of the session.
        super<SubscriptionObserver>.onCreate()

        appScope.launch {
            initDefaultChannelsFor()

            // The stored config is available at once; the fetch then refreshes it.
            injectedConfigRepository.fetchLocalFor()
            fetchConfigOnCreate()

            injectedFormatsCache.preloadFor()
            injectedVersionedEndpointsRepository.getAllFor()

            usageFor()
        }
    }

    /** Declared here so the event bus finds it on this class. */
    override fun onEventMainThread(event: BusEvent) = super.onEventMainThread(event)

    /**
     * The data of a OneSignal notification: its additional data, with the title and body added when
     * the payload has none.
     */
    fun buildNotificationData(notification: OSNotification): JSONObject =
        JSONObject(notification.additionalData?.toString() ?: "{}").apply {
            if (!has("title")) putOpt("title", notification.title)
            if (!has("body")) putOpt("body", notification.body)
        }

    /**
     * Runs the actions left for the next screen ([pendingActivityAction], [activityCallback]) once,
     * when the next activity comes to the front.
     */
    private class PendingActionRunner : AppHooks.ActivityCallbacks {
        override fun onActivityResumed(activity: Activity) {
            // The action is left for after the sign-in (AppReopenActivity), so it waits until then.
            if (isSignedIn()) pendingActivityAction?.let {
                pendingActivityAction = null
                it(activity)
            }
            activityCallback?.let {
                activityCallback = null
                it(activity)
            }
        }
    }

    /** Something that refreshes a recycler on request. */
    interface RecyclerCallbacks {
        fun updateRecycler(recycler: Recycler<*>)
    }

    companion object {
        private const val TAG = "Dorderio"

        /** The most pages of templates a list of a custom size (format id 0) loads. */
        const val maxPages = 10

        lateinit var instance: Dorderio
            private set

        val repository: Repository get() = instance.injectedRepository

        val sharedRepository: Repository get() = repository

        fun configRepository(): ConfigRepository = instance.injectedConfigRepository

        val sharedConfigRepository: ConfigRepository get() = configRepository()

        val userRepository: UserRepository get() = instance.injectedUserRepository

        val formatsRepository: FormatsRepository get() = instance.injectedFormatsCache

        /** The id of the signed-in user; null for a guest. */
        val currentUser: String? get() = currentUserId().takeIf { it.isNotEmpty() }

        val sharedFormatsRepository: FormatsRepository get() = formatsRepository

        val versionedEndpointsRepository: VersionedEndpointsRepository get() = instance.injectedVersionedEndpointsRepository

        val sharedVersionedEndpointsRepository: VersionedEndpointsRepository get() = versionedEndpointsRepository

        val sizeRepository: SizeRepository get() = instance.injectedSizeRepository

        val sharedSizeRepository: SizeRepository get() = sizeRepository

        val designRepository: DesignRepository get() = instance.injectedDesignRepository

        val sharedDesignRepository: DesignRepository get() = designRepository

        val paymentRepository: PaymentRepository get() = instance.injectedPaymentRepository

        val sharedPaymentRepository: PaymentRepository get() = paymentRepository

        /** The app-wide scope (@Named("ApplicationScope")): work in it outlives every screen. */
        val appScope: CoroutineScope get() = repository.applicationScope

        val applicationScope: CoroutineScope get() = appScope

        /** The scope of the process lifecycle: cancelled only when the process ends. */
        val appLifecycleScope: CoroutineScope get() = ProcessLifecycleOwner.get().lifecycleScope

        /** The app config as last read or fetched by the config repository; null until then. */
        @Volatile
        var pushData: JSONObject? = null

        val config: JSONObject? get() = pushData

        /** Number of unread notifications, shown on the notifications badge. */
        @Volatile
        var unreadNotificationCount = 0

        /** While true (during sign-in), received notifications are dropped. */
        @Volatile
        var notificationsPaused = false

        /** The order id of a purchase whose session check is still pending. */
        @Volatile
        var appChannel: String? = null

        /** Set once the usage session of this process has started. */
        @Volatile
        var sessionStarted = false

        /** A usage session is running now: started, and not paused or stopped. */
        val isSessionActive: Boolean
            get() = Session.isStarted && !Session.isPaused

        /** Runs on the next activity that comes to the front, then is dropped. */
        @Volatile
        var activityCallback: ((Activity) -> Unit)? = null

        /** Runs on the next activity that comes to the front, then is dropped. */
        @Volatile
        var pendingActivityAction: ((Activity) -> Unit)? = null

        /** Runs once when the main screen starts. */
        @Volatile
        var onMainStart: ((Activity) -> Unit)? = null

        /** The user whose profile screen is showing; empty while none is. */
        @Volatile
        var profileUserId: String = ""

        /**
         * Whether a user's profile screen is showing: set by that screen while it is visible and
         * cleared when it stops. It is screen state only and unlocks nothing (the trial and licence
         * checks read the account's own state).
         */
        @Volatile
        var profileScreenActive = false
            private set

        /** Records [userId] as the user whose profile screen is showing. */
        fun setUserCountry(userId: String) {
            profileUserId = userId
        }

        /** Marks the profile screen as showing or gone; see [profileScreenActive]. */
        fun setTrialActive(active: Boolean) {
            profileScreenActive = active
        }

        @Volatile
        private var emailBlacklistCache: Set<String>? = null

        /** Domains of temporary email providers, stored by the config repository. */
        val emailBlacklist: Set<String>?
            get() = emailBlacklistCache ?: getDefault().getString("prefsKeyEmailBlacklist", null)?.let { stored ->
                try {
                    JSONArray(stored).let { array -> (0 until array.length()).map { array.getString(it).lowercase() }.toSet() }
                } catch (e: org.json.JSONException) {
                    Log.w(TAG, "Unreadable email blacklist", e)
                    null
                }
            }?.also { emailBlacklistCache = it }

        /** Sets the blacklist; null drops the cached copy, so it is read again from the preferences. */
        fun setEmailBlacklist(blacklist: Set<String>?) {
            emailBlacklistCache = blacklist
        }

        /** Keeps [data], the config the config repository has just read or fetched, as [pushData]. */
        /** How many photos a grid design may hold, as the sizes config sets it. */
        var maxGridPhotos: Int = 0
            private set

        fun setMaxActivities(max: Int) {
            maxGridPhotos = max
        }

        fun updateBadgeFromData(data: JSONObject?) {
            pushData = data
        }

        /**
         * A notification arrived (FCM or OneSignal). True when it is handled here and needs no
         * system notification: an export's result (downloaded), while notifications are paused, or when the
         * app is in the foreground, where its text shows as a toast.
         */
        fun onNotificationReceived(context: Context, title: String?, body: String?, data: JSONObject, id: Int): Boolean {
            // The PDF service's answer to a merge or an export arrives as a push
            if (PdfMergeService.mergePushed(context, data) || PdfExportService.exportPushed(context, data))
                return true

            if (notificationsPaused)
                return true

            if (sessionCount <= 0)
                return false

            appScope.launch {
                if (title != null || body != null)
                    notificationReceivedToast(context, title, body)
                notificationReceivedHandled()
                // A notification may be one of the user's in-app notifications, which the bell counts
                if (isSignedIn()) checkUnreadNotifications()
            }
            return true
        }

        /** A notification was opened; [source] is where it came from (1: the notification redirect). */
        fun handleNotification(activity: Activity, data: JSONObject, source: Int) {
            Log.i(TAG, "Notification opened from source $source")
            appScope.launch { notificationOpenedStatus(activity, data) }
        }

        /** Runs [block] in the app scope on [context]. */
        fun invokeAsync(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
            appScope.launch(context) { invokeAsyncBlock { block() } }

        /** Runs [block] in the app scope on the IO dispatcher. */
        fun launchAsync(block: suspend CoroutineScope.() -> Unit): Job =
            invokeAsync(instance.dispatchers.io, block)

        // Sentry and remote config hooks --------------------------------------------------------

        /** No DSN is configured for this build, so an unset DSN leaves the SDK off. */
        @JvmStatic
        fun applySentryOptions(options: SentryAndroidOptions) {
            if (options.dsn == null)
                options.dsn = ""
            options.release = "${BuildConfig.APPLICATION_ID}@${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}"
            options.environment = BuildConfig.BUILD_TYPE
            options.dist = BuildConfig.VERSION_CODE.toString()
            options.beforeSend = SentryBeforeSendCallback()
        }

        @JvmStatic
        fun applySentryScope(scope: IScope) {
            scope.setTag("flavor", BuildConfig.FLAVOR)
            scope.setTag("app_id", BuildConfig.APPLICATION_ID)
            scope.setTag("source", getSourceName())
        }

        @JvmStatic
        fun addSentryScopeTags(scope: IScope) {
            scope.setTag("user_id", currentUserId())
            scope.setTag("sdk", Build.VERSION.SDK_INT.toString())
        }

        /** Marks whether the app was in the foreground when the event was made. */
        @JvmStatic
        fun processSentryEvent(event: SentryEvent, hint: Hint?) {
            event.setTag("foreground", (sessionCount > 0).toString())
        }

        /** Fetches at most hourly; debug builds fetch every time. */
        @JvmStatic
        fun applyRemoteConfig(builder: FirebaseRemoteConfigSettings.Builder): FirebaseRemoteConfigSettings.Builder =
            builder.setMinimumFetchIntervalInSeconds(if (BuildConfig.DEBUG) 0L else 3600L)

        /** Installs an HTTP breadcrumb for every request the app makes. */
        @JvmStatic
        fun interceptRequest(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val response = chain.proceed(request)
            Sentry.addBreadcrumb(Breadcrumb.http(request.url.toString(), request.method, response.code))
            return response
        }

        /** The store (installer package) this app was installed from, "unknown" when none. */
        @JvmStatic
        fun getSourceName(): String {
            val app = instance
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                app.packageManager.getInstallSourceInfo(app.packageName).installingPackageName
            else
                @Suppress("DEPRECATION") app.packageManager.getInstallerPackageName(app.packageName)
            return installer ?: "unknown"
        }

        // Reporting -----------------------------------------------------------------------------

        @JvmStatic
        fun reportErrorMessage(message: String): SentryId = report(SentryLevel.ERROR, message, null)

        @JvmStatic
        fun reportWarningMessage(message: String): SentryId = report(SentryLevel.WARNING, message, null)

        @JvmStatic
        fun reportInfoMessage(message: String): SentryId = report(SentryLevel.INFO, message, null)

        @JvmStatic
        fun reportErrorWithThrowable(message: String, throwable: Throwable): SentryId = report(SentryLevel.ERROR, message, throwable)

        @JvmStatic
        fun reportWarningWithThrowable(message: String, throwable: Throwable): SentryId = report(SentryLevel.WARNING, message, throwable)

        @JvmStatic
        fun reportInfoWithThrowable(message: String, throwable: Throwable): SentryId = report(SentryLevel.INFO, message, throwable)

        @JvmStatic
        fun reportErrorThrowable(throwable: Throwable): SentryId = report(SentryLevel.ERROR, null, throwable)

        @JvmStatic
        fun reportWarningThrowable(throwable: Throwable): SentryId = report(SentryLevel.WARNING, null, throwable)

        @JvmStatic
        fun reportInfoThrowable(throwable: Throwable): SentryId = report(SentryLevel.INFO, null, throwable)

        /** Logs the report and sends it to Sentry; the id is Sentry's for the event. */
        private fun report(level: SentryLevel, message: String?, throwable: Throwable?): SentryId {
            val priority = when (level) {
                SentryLevel.ERROR, SentryLevel.FATAL -> Log.ERROR
                SentryLevel.WARNING -> Log.WARN
                else -> Log.INFO
            }
            Log.println(priority, TAG, listOfNotNull(message, throwable?.let(Log::getStackTraceString)).joinToString("\n"))

            return if (throwable != null)
                Sentry.captureException(throwable) { scope ->
                    scope.level = level
                    message?.let { scope.setExtra("message", it) }
                }
            else
                Sentry.captureMessage(message.orEmpty(), level)
        }
    }
}
