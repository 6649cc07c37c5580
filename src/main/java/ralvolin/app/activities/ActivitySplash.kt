/*
 * Runs the start work before the main screen: it applies first-launch defaults, registers the user
 * with the server, and creates the notification channel on Android O and later. It then starts
 * ActivityMain and finishes itself, so Back doesn't return to it.
 */
package ralvolin.app.activities

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle

import ralvolin.app.R
import ralvolin.app.utils.Application
import ralvolin.app.utils.NetworkManager

/**
 * The launcher: prepares the app, then hands over to ActivityMain (with a notification's request
 * id, when it has one).
 */
class ActivitySplash : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = Application.app.prefs
        if (prefs.isFirstTimeLaunch) {
            // The defaults are written before the flag is cleared, so a launch that stops between
            // the two writes them again next time.
            prefs.setDefaults()
            prefs.isFirstTimeLaunch = false
        }

        NetworkManager.getInstance().submitUser()

        // The channel MyFirebaseMessagingService posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("sub_channel", getString(R.string.sub_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        val mainIntent = Intent(this, ActivityMain::class.java)
        val requestIdKey = getString(R.string.request_id_key)
        // The id is copied only when present. ActivityMain treats a missing or -1 id as meaning
        // there is no subscription to select.
        if (intent.hasExtra(requestIdKey)) mainIntent.putExtra(requestIdKey, intent.getIntExtra(requestIdKey, -1))
        startActivity(mainIntent)
        finish()
    }
}
