/*
 * Receives Firebase Cloud Messaging messages, logs them, and turns each one's data payload into
 * either an in-app local broadcast or a system notification. extractData reads title, body and
 * request_id from the data map, and replaceBreaksWithNewLines converts "<br>" markers in the body.
 * sendNotification then picks the route from Application.app.appState.
 */
package ralvolin.app.utils.Firebase

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ralvolin.app.R
import ralvolin.app.activities.ActivitySplash
import ralvolin.app.utils.Application

import nl.komponents.kovenant.combine.Tuple3

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)
        }

        // Runs for every message, even one with an empty data map, which then shows the
        // placeholder title and body.
        sendNotification(remoteMessage)
    }

    private fun sendNotification(message: RemoteMessage) {
        val data = extractData(message.data)

        // extractData returns null as a whole, so title, body and requestId always fall back
        // together.
        val title = data?.first ?: "[Invalid Title]"
        val body = data?.second ?: "[Invalid Body]"
        val requestId = data?.third ?: -1

        // In the foreground only the request id is broadcast; title and body are not passed on.
        if (Application.app.appState == Application.AppState.APP_STATE_FOREGROUND) {
            val intent = Intent(getString(R.string.sub_notification_broadcast))
            intent.putExtra(getString(R.string.request_id_key), requestId)
            LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intent)
        } else {
            val intent = Intent(applicationContext, ActivitySplash::class.java)
            intent.putExtra(getString(R.string.request_id_key), requestId)
            // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing pending intent gets
            // the new extras, so tapping opens ActivitySplash with the latest request id.
            val pendingIntent = PendingIntent.getActivity(this, 0  /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val notification = NotificationCompat.Builder(this, "sub_channel")
                    .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ralvolin_icon))
                    .setSmallIcon(R.drawable.rain_notification)
                    .setContentTitle(title)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build()

            val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id 0 makes each new notification replace the one still shown.
            notificationManager.notify(0 /* ID of notification */, notification)
        }


    }

    private fun replaceBreaksWithNewLines(body: String): String {
        val newLineKey = "<br>"
        var result: String = body
        // A leading "<br>" is dropped instead of becoming a leading newline, so "<br>a<br>b"
        // becomes "a\nb".
        if (result.startsWith(newLineKey)) {
            // The range 0..3 covers exactly the four characters of "<br>".
            result = result.removeRange(0..(newLineKey.length - 1))
        }
        return result.replace(newLineKey, "\n")
    }

    private fun extractData(notification: MutableMap<String, String>): Tuple3<String, String, Int>? {
        // A missing body or title also returns null.
        val body = notification["body"] ?: return null
        val title = notification["title"] ?: return null
        val cleanBody = replaceBreaksWithNewLines(body)
        // A missing or non-numeric request_id yields null, so every field falls back to its
        // placeholder and requestId becomes -1.
        val requestId = notification["request_id"]?.toIntOrNull() ?: return null

        return Tuple3(title, cleanBody, requestId)
    }

    companion object {

        val TAG: String = MyFirebaseMessagingService::class.java.simpleName
    }

}
