/*
 * Robolectric tests of how the app's Firebase messaging service handles a data message when the
 * app is in the foreground, when it is in the background, and when the message is malformed.
 * deliver builds the service and hands the data map straight to onMessageReceived, then runs the
 * main looper; notifications reads what the shadow NotificationManager has received. Tests that
 * subscribe go through NetworkManager and record the new request id in created, and the @After
 * unsubscribes it and waits, because the test server is shared. assertSelected waits for the
 * subscription info fragment, then checks its radius text and the camera target.
 */
package ralvolin.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ralvolin.app.activities.ActivityMain
import ralvolin.app.activities.ActivitySplash
import ralvolin.app.model.Subscription
import ralvolin.app.utils.Application
import ralvolin.app.utils.Firebase.MyFirebaseMessagingService
import ralvolin.app.utils.NetworkManager
import ralvolin.app.utils.PrefEnums.DistanceUnitsRadius
import ralvolin.app.utils.PrefEnums.DistanceUnitsThreshold

@RunWith(RobolectricTestRunner::class)
class PushNoticeTest {

    /**
     * Request id of the subscription this test made, or null when it made none.
     */
    private var created: Int? = null
    /**
     * A getter, so each read reflects the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(Application.app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun unsubscribe() {
        // True only when there is a subscription to undo; otherwise the wait below ends at once.
        var left = created != null
        // Unsubscribe needs the recorded id; the promise's always callback ends the wait whether
        // the request succeeds or fails.
        created?.let { NetworkManager.getInstance().unsubscribe(sub(it, LatLng(0.0, 0.0), 1)).always { left = false } }
        idleUntil { !left }
    }

    @Test
    fun inTheForegroundAPushSelectsItsSubscription() {
        val main = startApp()
        val spot = LatLng(36.1, -95.9)
        val id = subscribe(spot, 7)

        // request_id carries the server's id as a string.
        deliver(mapOf("title" to "Rain alert", "body" to "It rained", "request_id" to "$id"))
        assertSelected(main, spot, "7")
        // In the foreground the push is handled in the running activity and posts no system
        // notification.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun inTheBackgroundANotificationsTapSelectsItsSubscription() {
        val main = launch(null)
        val spot = LatLng(35.2, -101.8)
        val id = subscribe(spot, 9)
        // Pausing and stopping the activity puts the app in the background before delivery.
        main.pause().stop()

        // The leading <br> is expected to vanish and the inner one to become a newline, giving "2
        // in fell\nnear you".
        deliver(mapOf("title" to "Rain alert", "body" to "<br>2 in fell<br>near you", "request_id" to "$id"))
        val notice = notifications.single()
        assertEquals("sub_channel", notice.channelId)
        assertEquals(listOf("Rain alert", "2 in fell\nnear you", "2 in fell\nnear you"),
                listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT).map { notice.extras.getCharSequence(it).toString() })
        // The notification's saved content intent is fed to a fresh splash, and the main activity
        // it starts must show the subscription.
        assertSelected(launch(shadowOf(notice.contentIntent).savedIntent).get(), spot, "9")
    }

    @Test
    fun aMalformedMessageGetsThePlaceholdersAndNoRequestId() {
        // The app isn't running, so the message becomes a notification.
        deliver(mapOf("title" to "Rain alert", "body" to "It rained", "request_id" to "soon"))
        val notice = notifications.single()
        // A non-numeric request_id replaces the title and the body with placeholders, even though
        // both were valid here.
        assertEquals(listOf("[Invalid Title]", "[Invalid Body]"),
                listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { notice.extras.getCharSequence(it).toString() })
        // The extra is expected to be -1; the default of 0 lets the check tell -1 apart from a
        // missing extra.
        assertEquals(-1, shadowOf(notice.contentIntent).savedIntent.getIntExtra("request_id", 0))
    }

    /** The splash hands over to ActivityMain and, being finished, is stopped and destroyed. */
    private fun launch(intent: Intent?) = TestServer.server.let {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java, intent).setup()
        // Main is built from the intent the splash started, so extras given to the splash reach
        // it.
        val main = Robolectric.buildActivity(ActivityMain::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        splash.pause().stop().destroy()
        idleUntil { main.get().map() != null }
        main
    }

    private fun deliver(data: Map<String, String>) {
        // Calls onMessageReceived directly rather than going through Firebase delivery.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage("sender", data, null))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The camera moved to [spot] and the subscription's info opened. */
    private fun assertSelected(main: ActivityMain, spot: LatLng, radius: String) {
        // Waits until the fragment is resumed, not merely added, before its views are read.
        idleUntil { main.fragmentManager.findFragmentByTag("fragment_subscription_info")?.isResumed == true }
        val info = main.fragmentManager.findFragmentByTag("fragment_subscription_info").view
        assertEquals(radius, info.findViewById<TextView>(R.id.alertRadiusValueTextView).text.toString())
        // The camera target may differ from the subscription point by up to 1e-4 degrees.
        assertEquals(spot.latitude, main.map()!!.cameraPosition.target.latitude, 1e-4)
        assertEquals(spot.longitude, main.map()!!.cameraPosition.target.longitude, 1e-4)
    }

    private fun sub(id: Int, spot: LatLng, radius: Int) = Subscription(id, "Somewhere", spot.latitude, spot.longitude,
            1, 24, DistanceUnitsThreshold.IMPERIAL, radius, DistanceUnitsRadius.IMPERIAL, 24)

    /** Subscribes through the app's NetworkManager and gives the request id the server stored. */
    private fun subscribe(spot: LatLng, radius: Int): Int {
        var token: String? = null
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        idleUntil { token != null }
        // Snapshot of this token's request ids before subscribing, so the new one can be picked
        // out afterwards.
        val before = TestServer.server.subscriptions(token!!).map { it["request_id"] }
        var done = false
        NetworkManager.getInstance().subscribe(sub(-1, spot, radius)).success { done = true }
        idleUntil { done }
        // single throws unless exactly one new id appeared for the token; also records it for the
        // @After cleanup.
        return TestServer.server.subscriptions(token!!).map { it["request_id"] as Int }.single { it !in before }.also { created = it }
    }
}
