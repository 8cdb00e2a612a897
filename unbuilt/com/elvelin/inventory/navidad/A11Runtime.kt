/*
 * Serves as the public entry point of the ad SDK, putting one lock-guarded state machine in front
 * of the ad layer held in o7AdsNavidad. Privacy, signal and test-ad settings made before init are
 * buffered in a PreInitStorage, then replayed into the app services once init has started the ad
 * layer. Settings made after init go straight to those services. The two init overloads share one
 * path: core and error reporting first, then the ad layer, the replay, telemetry and the
 * initialized flag. The ad getters throw until that flag is set, and API loggers are fed from
 * Timber through a tree planted while at least one logger is registered.
 */
package com.elvelin.inventory.navidad

import android.app.Activity
import android.app.Application
import android.content.Context
import com.elvelin.felis.base.logger.ClientTree
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.internal
import com.elvelin.felis.core.FelisCore
import com.elvelin.felis.core.networking.servicediscovery.HostProvider
import com.elvelin.felis.errorreporting.FelisErrorReporting
import com.elvelin.sirius.api.A11Api
import com.elvelin.sirius.api.BannerAd
import com.elvelin.sirius.api.InterstitialAd
import com.elvelin.sirius.api.Logger
import com.elvelin.sirius.api.MrecAd
import com.elvelin.sirius.api.Privacy
import com.elvelin.sirius.api.PublisherProvidedSignals
import com.elvelin.sirius.api.RewardedAd
import com.elvelin.sirius.api.UserConsent
import timber.log.Timber

/**
 * The ad layer can be passed in through the constructor; otherwise a new O7AdsNavidad is created
 * for each runtime.
 */
public class A11Runtime(
    private val o7AdsNavidad: O7AdsNavidad = O7AdsNavidad(),
) : A11Api {
    /**
     * Read and written only under lock. It becomes true at the end of initInternal, so if any
     * earlier init step throws, it stays false and a later init can try again.
     */
    private var isInitialized = false

    /**
     * Lazy so the tree is built only once a logger is added. It forwards every Timber line to all
     * registered API loggers, copied under the instance monitor that guards changes to the list.
     */
    private val apiLoggerTree: ClientTree by lazy {
        ClientTree { level, message ->
            synchronized(this@A11Runtime) { loggers.toList() }.forEach { it.log(level.toInt(), message) }
        }
    }
    private val loggers: MutableList<Logger> = mutableListOf()
    /**
     * Guards isInitialized and preInitStore, so a setting call cannot interleave with init's
     * replay and be lost between buffering and applying.
     */
    private val lock = Any()
    private val preInitStore = PreInitStorage()

    override val privacy: Privacy = object : Privacy {

        // The child-directed flag is handed to o7AdsNavidad.init itself, so it cannot change after
        // init; a later call only logs an error.
        override fun setChildDirected(isChildDirected: Boolean) = synchronized(
            lock,
        ) {
            log("setChildDirected($isChildDirected)")
            if (isInitialized) {
                Timber.client("init").e("isChildDirected can only be set before init()")
            } else {
                preInitStore.isChildDirected = isChildDirected
            }
        }

        // Before init only the last value is kept: calling true then false stores false, and false
        // is what the replay applies.
        override fun setDoNotSell(doNotSell: Boolean) = synchronized(lock) {
            log("setDoNotSell($doNotSell)")
            if (isInitialized) {
                privacyService().setDoNotSell(doNotSell)
            } else {
                preInitStore.doNotSell = doNotSell
            }
        }

        override fun setUserConsent(userConsent: UserConsent) = synchronized(
            lock,
        ) {
            log("setUserConsent($userConsent)")
            if (isInitialized) {
                privacyService().setUserConsent(userConsent)
            } else {
                preInitStore.userConsent = userConsent
            }
        }
    }

    override val publisherProvidedSignals: PublisherProvidedSignals =
        object : PublisherProvidedSignals {

            // Passing null before init is the same as never calling, because the replay skips null
            // fields. A buffered null never clears a value.
            override fun setInstalledApps(installedApps: List<String>?) = synchronized(
                lock,
            ) {
                log("setInstalledApps($installedApps)")
                if (isInitialized) {
                    publisherProvidedSignalsContext().setInstalledApps(installedApps)
                } else {
                    preInitStore.installedApps = installedApps
                }
            }

            override fun setPaidUser(isPaidUser: Boolean?) = synchronized(lock) {
                log("setPaidUser($isPaidUser)")
                if (isInitialized) {
                    publisherProvidedSignalsContext().setPaidUser(isPaidUser)
                } else {
                    preInitStore.isPaidUser = isPaidUser
                }
            }

            override fun setUserId(userId: String?) = synchronized(lock) {
                log("setUserId($userId)")
                if (isInitialized) {
                    publisherProvidedSignalsContext().setUserId(userId)
                } else {
                    preInitStore.userId = userId
                }
            }
        }

    @Synchronized
    override fun addLogger(logger: Logger) {
        log("addLogger(logger=$logger)")
        loggers.add(logger)
        // The tree is planted only on the transition from zero to one logger. Adding the same
        // logger twice gives it two entries and it receives every line twice, while the tree is
        // still planted once.
        if (loggers.size == 1) {
            Timber.plant(apiLoggerTree)
        }
    }

    override fun getBannerAd(adUnitId: String): BannerAd = synchronized(
        lock,
    ) {
        log("getBannerAd(adUnitId=$adUnitId)")
        // Before init this throws IllegalStateException, and the ad layer is never asked.
        check(isInitialized) { "A11 is not initialized!" }

        o7AdsNavidad.getBanner(adUnitId)
    }

    override fun getInterstitialAd(adUnitId: String): InterstitialAd = synchronized(
        lock,
    ) {
        log("getInterstitialAd(adUnitId=$adUnitId)")
        check(isInitialized) { "A11 is not initialized!" }

        o7AdsNavidad.getInterstitial(adUnitId)
    }

    override fun getMrecAd(adUnitId: String): MrecAd = synchronized(lock) {
        log("getMrecAd(adUnitId=$adUnitId)")
        check(isInitialized) { "A11 is not initialized!" }

        o7AdsNavidad.getMrec(adUnitId)
    }

    override fun getRewardedAd(adUnitId: String): RewardedAd = synchronized(
        lock,
    ) {
        log("getRewardedAd(adUnitId=$adUnitId)")
        check(isInitialized) { "A11 is not initialized!" }

        o7AdsNavidad.getRewarded(adUnitId)
    }

    override fun init(
        application: Application,
        appKey: String,
        staticConfig: String,
    ) {
        synchronized(lock) {
            log("init(appKey=$appKey, staticConfig)")
            if (isInitialized) {
                logAlreadyInitialized()
                // This return leaves init itself from inside the inline synchronized block, so the
                // first successful call wins.
                return // only one init wins
            }

            // Rejected before initCore, so nothing is set up and isInitialized stays false, which
            // leaves room for a later init call.
            if (staticConfig.isEmpty()) {
                Timber.client("init").e(
                    "init() failed: staticConfig is empty! " +
                        "Please provide a valid config JSON.",
                )
                return
            }

            initCore(application)
            initInternal(application, appKey, staticConfig)
        }
    }

    override fun init(application: Application, appKey: String, hostUrls: List<String>) {
        synchronized(lock) {
            log("init(appKey=$appKey, hostUrls=$hostUrls)")
            if (isInitialized) {
                logAlreadyInitialized()
                return // only one init wins
            }

            if (hostUrls.isEmpty()) {
                Timber.client("init").e("init() failed: hostUrls is empty! Please provide at least one url.")
                return
            }

            initCore(application)
            // Rejected URLs are only logged. Init continues even when every URL is rejected, so
            // the SDK ends up initialized but unable to load ads.
            val result = HostProvider.setUrls(hostUrls)
            result.rejected.forEach { url ->
                Timber.client("init").e(
                    "init(): invalid host URL ignored: '$url'. URLs must be valid HTTPS URLs.",
                )
            }
            if (result.accepted.isEmpty()) {
                Timber.client(
                    "init",
                ).e(
                    "init(): no valid host URLs provided! All URLs were rejected. URLs must be valid " +
                        "HTTPS URLs. Ad loads will fail with LoadError.INVALID_HOST_URL until a valid " +
                        "host URL is configured.",
                )
            }

            // A null staticConfig is what tells o7AdsNavidad.init that this is the host-URL path.
            initInternal(application, appKey, staticConfig = null)
        }
    }

    /**
     * Not locked and not gated on init, so the debug menu can be opened at any time.
     */
    override fun launchDebugMenu(activity: Activity) {
        log("launchDebugMenu()")
        launchA11DebugToolsActivityIfPresent(activity)
    }

    @Synchronized
    override fun removeLogger(logger: Logger) {
        log("removeLogger(logger=$logger)")
        // List.remove drops a single occurrence, so a logger added twice must be removed twice
        // before the tree is uprooted.
        loggers.remove(logger)
        if (loggers.isEmpty()) {
            Timber.uproot(apiLoggerTree)
        }
    }

    /**
     * Unlike the privacy setters, there is no post-init path: the value is only ever applied by
     * the replay.
     */
    override fun setTestAds(enabled: Boolean) = synchronized(lock) {
        log("setTestAds(enabled=$enabled)")
        if (isInitialized) {
            Timber.client("init").e("setTestAds($enabled) ignored: This must be set before .init() call.")
        } else {
            preInitStore.testAds = enabled
        }
    }

    /**
     * Must run after o7AdsNavidad.init, since appServices is only used once the ad layer is
     * initialized. Each null field means the value was never set and is skipped. The store is
     * cleared afterwards so values are not held or applied again.
     */
    private fun applyOtherPreInitStoreContent() {
        val privacyService = privacyService()
        val publisherProvidedSignalsContext = publisherProvidedSignalsContext()
        val developmentModeService = developmentModeService()
        preInitStore.userConsent?.let(privacyService::setUserConsent)
        preInitStore.doNotSell?.let(privacyService::setDoNotSell)
        preInitStore.userId?.let(
            publisherProvidedSignalsContext::setUserId,
        )
        preInitStore.installedApps?.let(
            publisherProvidedSignalsContext::setInstalledApps,
        )
        preInitStore.isPaidUser?.let(
            publisherProvidedSignalsContext::setPaidUser,
        )
        preInitStore.testAds?.let(developmentModeService::setTestAds)
        preInitStore.devMode?.let(developmentModeService::setDevMode)
        preInitStore.clear()
    }

    private fun developmentModeService() = o7AdsNavidad.appServices.developmentModeService

    /**
     * The debug module is optional. A missing class is expected and stays silent, while any other
     * reflection failure is logged internally and does not fail init.
     */
    private fun initA11DebugIfPresent(applicationContext: Context) {
        runCatching {
            val cls = Class.forName("com.elvelin.sirius.sdk.A11Debug")
            val instance = cls.getField("INSTANCE").get(null)
            val initMethod = cls.getMethod("init", Context::class.java)
            initMethod.invoke(instance, applicationContext)
        }.onFailure { throwable ->
            if (throwable !is ClassNotFoundException) {
                Timber.internal("init").e(throwable, "Could not init A11Debug!")
            }
        }
    }

    private fun initCore(application: Application) {
        val context = application.applicationContext
        // Error reporting is loaded first so the breadcrumbs around FelisCore.initialize have
        // somewhere to go.
        initErrorReporting(context)
        initFelisCore(application.applicationContext)
    }

    private fun initErrorReporting(context: Context) {
        FelisErrorReporting.load(context)
    }

    private fun initFelisCore(context: Context) {
        FelisErrorReporting.reportBreadcrumb("init", "start")
        FelisCore.initialize(context)
        FelisErrorReporting.reportBreadcrumb("init", "end")
    }

    private fun initInternal(
        application: Application,
        appKey: String,
        staticConfig: String?,
    ) {
        val context = application.applicationContext
        // Buffered settings are applied only after this call returns.
        o7AdsNavidad.init(context, appKey, preInitStore.isChildDirected, staticConfig)
        applyOtherPreInitStoreContent()
        o7AdsNavidad.telemetryService.onSdkInit()
        // Set after the replay and telemetry so the getters stay blocked until all buffered
        // settings are in place.
        isInitialized = true

        // Runs after the flag is set, so a failure here cannot undo initialization.
        initA11DebugIfPresent(application.applicationContext)
    }

    /**
     * Attempts to open A11DebugActivity using reflection.
     * This lets launchDebugMenu() work when a11-sdk-debug is not on the classpath.
     */
    private fun launchA11DebugToolsActivityIfPresent(activity: Activity) {
        // Same reflective lookup as initA11DebugIfPresent. Here a missing class is reported to the
        // client log, because the caller asked for the menu explicitly.
        runCatching {
            val cls = Class.forName("com.elvelin.sirius.sdk.A11Debug")
            val instance = cls.getField("INSTANCE").get(null)
            val launchMethod = cls.getMethod("launchDebugActivity", Activity::class.java)
            launchMethod.invoke(instance, activity)
        }.onFailure { throwable ->
            if (throwable is ClassNotFoundException) {
                Timber.client(
                    "debug",
                ).e("Could not find A11DebugActivity. Did you include a11-sdk-debug dependency?")
            } else {
                Timber.internal("debug").e(throwable, "Could not launch A11DebugActivity!")
            }
        }
    }

    private fun log(message: String) {
        Timber.client("api-call").d(message)
    }

    private fun logAlreadyInitialized() {
        Timber.client(
            "init",
        ).e(
            "init() ignored: already initialized. First init() call wins; " +
                "subsequent calls are no-ops.",
        )
    }

    private fun privacyService() = o7AdsNavidad.appServices.privacyService

    private fun publisherProvidedSignalsContext() = o7AdsNavidad.appServices.publisherProvidedSignalsContext

    /**
     * Holds settings made before init; null in every field means "not set by the caller".
     */
    private class PreInitStorage(
        var isChildDirected: Boolean? = null,
        var userConsent: UserConsent? = null,
        var doNotSell: Boolean? = null,
        var userId: String? = null,
        var installedApps: List<String>? = null,
        var isPaidUser: Boolean? = null,
        var testAds: Boolean? = null,
        var devMode: Boolean? = null,
    ) {
        /**
         * Also resets isChildDirected, which has already been passed to the ad layer by the time
         * the replay calls this.
         */
        fun clear() {
            isChildDirected = null
            userConsent = null
            doNotSell = null
            userId = null
            installedApps = null
            isPaidUser = null
            testAds = null
            devMode = null
        }
    }
}
