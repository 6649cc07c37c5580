/*
 * Custom Android application that, on creation, registers itself for activity lifecycle callbacks,
 * exposes itself through a static reference, and sets up preferences, Joda time, Kovenant's UI
 * dispatcher and logging of the Firebase messaging token. It tracks foreground or background state
 * by counting started activities, and marks foreground or terminated when
 * "activities.ActivityMain" is created or destroyed.
 */
package ralvolin.app.utils

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging

import net.danlew.android.joda.JodaTimeAndroid

import nl.komponents.kovenant.android.androidUiDispatcher
import nl.komponents.kovenant.ui.KovenantUi

class Application : android.app.Application(), android.app.Application.ActivityLifecycleCallbacks {
    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var app: Application
            private set

    }

    internal var appState: AppState = AppState.APP_STATE_TERMINATED
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped; zero means no started
     * activity.
     */
    private var numStarted: Int = 0
    internal lateinit var prefs: Prefs

    override fun onCreate() {
        super.onCreate()

        registerActivityLifecycleCallbacks(this)

        Application.app = this

        prefs = Prefs()

        prefs.logPrefs()

        JodaTimeAndroid.init(this)

        // Kovenant UI callbacks run on Android's main thread.
        KovenantUi.uiContext {
            dispatcher = androidUiDispatcher()
        }

        try {

            // Any exception thrown while requesting the token is caught and printed, so startup
            // continues.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (token != null) {
                    Log.d("FIREBASE", "Refreshed token: $token")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    internal enum class AppState {
        APP_STATE_FOREGROUND,
        APP_STATE_BACKGROUND,
        APP_STATE_TERMINATED
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityStarted(activity: Activity) {
        // Only the 0 to 1 transition marks foreground; starting a second activity just raises the
        // count.
        if (numStarted == 0) {
            appState = AppState.APP_STATE_FOREGROUND
        }

        numStarted++
    }

    override fun onActivityDestroyed(activity: Activity) {
        val activityName = activity.localClassName

        // The name is relative to the application package, so only that exact activity marks
        // termination.
        if (activityName == "activities.ActivityMain")
            appState = AppState.APP_STATE_TERMINATED
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStopped(activity: Activity) {
        // Reaching 0 means the last started activity stopped, so the state becomes background.
        numStarted--
        if (numStarted == 0) {
            appState = AppState.APP_STATE_BACKGROUND
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val activityName = activity.localClassName

        if (activityName == "activities.ActivityMain")
            appState = AppState.APP_STATE_FOREGROUND
    }


}
