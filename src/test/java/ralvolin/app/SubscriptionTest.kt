/*
 * Robolectric tests drive the app's map, subscription dialogs and settings, and check both what is
 * shown and what the test server stores for the device token. Each test either starts the app with
 * startApp or calls NetworkManager directly, then waits with idleUntil, because network answers
 * arrive on the main looper. The helpers find a showing subscription dialog by its tag, press and
 * hold stepper buttons with touch events while moving the looper clock on, and match markers and
 * server rows to a spot within 1e-4 degrees. onServerAnswering briefly swaps the shared server for
 * one with fixed answers, so that failure paths can be tested.
 */
package ralvolin.app

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import ralvolin.app.activities.ActivityMain
import ralvolin.app.activities.ActivitySettings
import ralvolin.app.fragments.FragmentPreferences
import ralvolin.app.fragments.FragmentSubscription
import ralvolin.app.model.Subscription
import ralvolin.app.utils.Application
import ralvolin.app.utils.NetworkManager
import ralvolin.app.utils.PrefEnums
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    @Test
    @Config(shadows = [DeviceGeocoder::class])
    fun longPressSubscribesThenEditThenUnsubscribe() {
        // The app's geocoder answers this locality, and the stored geolocation below is built from
        // it plus the shadow's state and country.
        DeviceGeocoder.place = "Irvine"
        val main = startApp()
        val map = main.map()!!
        val token = token()
        val spot = LatLng(33.6, -117.8)

        map.longClickMap(spot)
        val edit = dialog(main, "fragment_subscription_edit")
        assertEquals("Subscribe", edit.text(R.id.confirmButton))
        hold(edit, R.id.radius_button_plus, 1)
        // 11 miles in metres (1609.344 m per mile): the edit circle on the map follows the radius
        // stepper.
        assertEquals(11 * 1609.344, map.circles.single().radius, 0.01)
        // A second tap while the first is being sent does nothing.
        repeat(2) { hold(edit, R.id.confirmButton, 1) }
        // All three must hold: the row is on the server, the loaded marker at full opacity is
        // drawn, and the edit circle is gone.
        idleUntil { serverSub(token, spot) != null && subMarker(map.markers, spot) != null && map.circles.isEmpty() }
        val stored = serverSub(token, spot)!!
        assertEquals(listOf("Irvine, Test State, United States", 11, "mi", 1, "in", 24, 24),
                listOf("geolocation", "radius", "radiusunit", "threshold", "thresholdunit", "hrly", "freq_email").map { stored[it] })
        assertNotNull(Application.app.prefs.hashedSubToken)
        // Only one marker of any opacity at the spot, so no placeholder is left beside the loaded
        // one.
        assertEquals(1, map.markers.count { near(it.position, spot) })

        // View in the user's units, then Edit -> Save Changes.
        map.clickMarker(subMarker(map.markers, spot)!!)
        val info = dialog(main, "fragment_subscription_info")
        assertEquals(listOf("11", "mi", "1", "in", "24", "1"), listOf(R.id.alertRadiusValueTextView, R.id.alertRadiusUnitsTextView,
                R.id.thresholdValTextView, R.id.thresholdUnitTextView, R.id.accOverValueTextView, R.id.alertsValueTextview).map { info.text(it) })
        assertEquals(View.GONE, info.findViewById<View>(R.id.notificationCell).visibility)
        info.findViewById<View>(R.id.editButton).performClick()
        val change = dialog(main, "fragment_subscription_edit")
        assertEquals("Save Changes", change.text(R.id.confirmButton))
        hold(change, R.id.threshold_button_plus, 1)
        change.findViewById<View>(R.id.confirmButton).performClick()
        idleUntil { serverSub(token, spot)?.get("threshold") == 2 && subMarker(map.markers, spot) != null && map.circles.isEmpty() }
        // Saving is expected to replace the old request rather than change it, so the first
        // request_id must be gone from the server.
        assertFalse(TestServer.server.subscriptions(token).any { it["request_id"] == stored["request_id"] })

        // Edit -> Unsubscribe.
        val marker = subMarker(map.markers, spot)!!
        map.clickMarker(marker)
        dialog(main, "fragment_subscription_info").findViewById<View>(R.id.editButton).performClick()
        // For an existing subscription, the test expects the edit dialog's cancel button to
        // unsubscribe.
        dialog(main, "fragment_subscription_edit").findViewById<View>(R.id.cancelButton).performClick()
        // The marker is captured before the click, so the check is on that same marker being
        // removed.
        idleUntil { serverSub(token, spot) == null && marker !in map.markers }
    }

    @Test
    fun removeAllInTheSettingsLeavesTheServerWithAnEmptyListAlsoWhenTheUserLeavesFirst() {
        subscribeOne()
        val main = startApp()
        idleUntil { main.fragmentMap.hasSubMarkers }

        // Opens the settings from the main screen, clicks the remove-all preference and confirms.
        // It returns the settings controller, so the caller can tear it down early, and the
        // preference, so the caller can check that it is disabled.
        fun removeAll(): Pair<ActivityController<ActivitySettings>, Preference> {
            main.findViewById<View>(R.id.settings_button).performClick()
            val settings = Robolectric.buildActivity(ActivitySettings::class.java, shadowOf(main).nextStartedActivity).setup()
            val prefs = settings.get().supportFragmentManager.fragments.single() as FragmentPreferences
            val removeAll = prefs.findPreference<Preference>(settings.get().getString(R.string.pref_key_remove_all_subscriptions))!!
            removeAll.performClick()
            // The test goes ahead with the removal through the dialog's negative button.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            return settings to removeAll
        }
        val removed = removeAll().second
        idleUntil { TestServer.server.subscriptions(token()).isEmpty() && !removed.isEnabled }

        // Leaving the settings before the answer comes.
        subscribeOne()
        // The settings are torn down before the removal's answer can arrive, and the server must
        // still end up empty.
        removeAll().first.pause().stop().destroy()
        idleUntil { TestServer.server.subscriptions(token()).isEmpty() }

        var subs: List<Subscription>? = null
        // This asks the server through the app's own client, not only through the test server's
        // view.
        NetworkManager.getInstance().downloadSubscriptions().success { subs = it }
        idleUntil { subs != null }
        assertEquals(emptyList<Subscription>(), subs)
    }

    @Test
    fun withoutAStoredHashedTokenUnsubscribingRejectsAndSoDoesAnOddSubscribeAnswer() {
        // Reading the lazy server starts it and sets the ralvolin.server property before any
        // request is made.
        TestServer.server
        var one: String? = null
        var all: String? = null
        NetworkManager.getInstance().unsubscribe(sub(1)).fail { one = it.message }
        NetworkManager.getInstance().removeAllSubscriptions().fail { all = it.message }
        idleUntil { one != null && all != null }
        // Both calls are expected to fail with the same message before any request is sent.
        assertEquals(listOf("Missing hashed token", "Missing hashed token"), listOf(one, all))

        // A server on the app's port whose subscribe answer has one element, not [status, token].
        onServerAnswering("/php/subscribe.php" to (200 to """["success"]""")) {
            var error: String? = null
            NetworkManager.getInstance().subscribe(sub(1)).fail { error = it.message }
            idleUntil { error != null }
            assertTrue(error!!.startsWith("responseJson's contents were unexpected."))
            // A malformed answer must not leave a hashed token behind.
            assertNull(Application.app.prefs.hashedSubToken)
        }
    }

    @Test
    fun theSteppersStopAtTheirBounds() {
        val main = startApp()
        val map = main.map()!!
        val spot = LatLng(40.0, -100.0)
        map.longClickMap(spot)
        val edit = dialog(main, "fragment_subscription_edit")

        // Thirty steps down go past the lower bound from the starting value, so the display
        // settles at 1, which is 1609.344 m on the circle.
        hold(edit, R.id.radius_button_minus, 30)
        assertEquals("1", edit.text(R.id.radius_value_textview))
        assertEquals(1609.344, map.circles.single().radius, 0.01)
        // From 1, 99 steps would reach 100. The extra steps show that the value stops there.
        hold(edit, R.id.radius_button_plus, 120)
        assertEquals("100", edit.text(R.id.radius_value_textview))

        // Imperial threshold: 1 in steps up to 5, then 5 in steps up to 20.
        hold(edit, R.id.threshold_button_minus, 3)
        assertEquals("1", edit.text(R.id.threshold_value_textview))
        val seen = (1..9).map { hold(edit, R.id.threshold_button_plus, 1); edit.text(R.id.threshold_value_textview) }
        assertEquals(listOf("2", "3", "4", "5", "10", "15", "20", "20", "20"), seen)

        // A press ending in a cancel (the finger slid off) makes one step and stops, on both steppers.
        for ((button, value, after) in listOf(Triple(R.id.radius_button_minus, R.id.radius_value_textview, "99"),
                Triple(R.id.threshold_button_minus, R.id.threshold_value_textview, "15"))) {
            // From the bounds reached above, one step down gives 99 for the radius and 15 for the
            // threshold, since above 5 the step is 5.
            hold(edit, button, 1, MotionEvent.ACTION_CANCEL)
            // A second at 200 ms per repeat would add about five more steps if the cancel had not
            // stopped the repeat.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(after, edit.text(value))
        }

        edit.findViewById<View>(R.id.cancelButton).performClick()
        // Cancelling a new, unsaved subscription removes both its circle and its placeholder
        // marker.
        idleUntil { map.circles.isEmpty() && map.markers.none { near(it.position, spot) } }
    }

    @Test
    fun theLastNoticeShowsThePacificTimeToTheSecondInTheDevicesZone() {
        val main = startApp()
        val map = main.map()!!
        val sub = Subscription(7, "Here", 10.0, 20.0, 1, 24, PrefEnums.DistanceUnitsThreshold.IMPERIAL, 10,
                PrefEnums.DistanceUnitsRadius.IMPERIAL, 24, "2026-06-01 12:00:00.999999", 25.4f)
        main.showSubscriptionInfo(sub, map.addMarker(MarkerOptions().position(LatLng(10.0, 20.0)))!!)
        // The stored notice time is read as Pacific time and then shown in the device's zone. The
        // microseconds are dropped, not rounded: 12:00:00.999999 is shown as 12:00:00.
        val shown = LocalDateTime.of(2026, 6, 1, 12, 0, 0).atZone(ZoneId.of("America/Los_Angeles")).withZoneSameInstant(ZoneId.systemDefault())
        assertEquals(shown.format(DateTimeFormatter.ofPattern("MMM dd, yyyy 'at' h:mm:ss a", Locale.US)),
                dialog(main, "fragment_subscription_info").text(R.id.lastNotificationDateTextview))
    }

    @Test
    fun anEditWhoseNewSubscribeFailsLeavesNoMarkerForTheRemovedSubscription() {
        subscribeOne()
        // A server on the app's port that lists and removes the subscription but refuses new ones.
        onServerAnswering("/php/subscribe_retrieve.php" to (200 to Gson().toJson(TestServer.server.subscriptions(token()))),
                "/php/removeDevice.php" to (200 to "The request to remove your device id has been recorded."),
                "/php/subscribe.php" to (500 to "down")) {
            val main = startApp()
            val map = main.map()!!
            val spot = LatLng(10.0, 20.0)
            idleUntil { subMarker(map.markers, spot) != null }
            map.clickMarker(subMarker(map.markers, spot)!!)
            dialog(main, "fragment_subscription_info").findViewById<View>(R.id.editButton).performClick()
            // Saving without changes removes the old subscription, and then the new subscribe gets
            // the 500 answer.
            dialog(main, "fragment_subscription_edit").findViewById<View>(R.id.confirmButton).performClick()
            idleUntil { main.fragmentManager.findFragmentByTag("fragment_subscription_edit") == null }
            idleUntil { map.markers.none { near(it.position, spot) } }
        }
    }

    /**
     * Runs [block] with a server on the app's port giving each path its status and body, in place
     * of the shared one.
     */
    private fun onServerAnswering(vararg answers: Pair<String, Pair<Int, String>>, block: () -> Unit) =
            TestServer.replacedOnItsPort { port ->
                val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
                // Each path answers with its fixed status and body. The content length is the
                // body's size in bytes.
                for ((path, answer) in answers) server.createContext(path) { ex ->
                    val body = answer.second.toByteArray()
                    ex.sendResponseHeaders(answer.first, body.size.toLong())
                    ex.responseBody.use { it.write(body) }
                }
                // The server is stopped even if the block fails, so replacedOnItsPort can bring
                // the shared server back on the port.
                try {
                    server.start()
                    block()
                } finally {
                    server.stop(0)
                }
            }

    /**
     * Subscribes sub(-1) through NetworkManager directly, with no UI, and waits for it to succeed.
     */
    private fun subscribeOne() {
        TestServer.server
        var done = false
        NetworkManager.getInstance().subscribe(sub(-1)).success { done = true }
        idleUntil { done }
    }

    /**
     * Always at (10.0, 20.0), the spot that the edit-failure test looks for.
     */
    private fun sub(id: Int) = Subscription(id, "Here", 10.0, 20.0, 1, 24, PrefEnums.DistanceUnitsThreshold.IMPERIAL, 10,
            PrefEnums.DistanceUnitsRadius.IMPERIAL, 24)

    /**
     * Waits for the Firebase token, which is the key the test server files subscriptions under.
     */
    private fun token(): String {
        var token: String? = null
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        idleUntil { token != null }
        return token!!
    }

    private fun dialog(main: ActivityMain, tag: String): View {
        var view: View? = null
        idleUntil {
            // A fragment whose dialog is not showing yet counts as not found, so polling goes on.
            view = (main.fragmentManager.findFragmentByTag(tag) as FragmentSubscription?)?.takeIf { it.dialog?.isShowing == true }?.view
            view != null
        }
        return view!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Holds a stepper button down for [steps] steps of its 200 ms repeat (1: a tap), ending with [end]. */
    private fun hold(view: View, id: Int, steps: Int, end: Int = MotionEvent.ACTION_UP) {
        val button = view.findViewById<View>(id)
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Runs what the down event posted for the current time, before the clock moves.
        shadowOf(Looper.getMainLooper()).idle()
        // Moves the clock on by one 200 ms repeat per extra step. For example, 3 steps gives 400
        // ms and 1 step gives 0, which is a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200L * (steps - 1)))
        // The release carries the current uptime, so the gesture's length matches the time that
        // was idled.
        button.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), end, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun near(a: LatLng, b: LatLng) = abs(a.latitude - b.latitude) < 1e-4 && abs(a.longitude - b.longitude) < 1e-4

    /**
     * Null when no row of the token is near the spot, and also when more than one is.
     */
    private fun serverSub(token: String, spot: LatLng) =
            TestServer.server.subscriptions(token).singleOrNull { near(LatLng(it["lat"] as Double, it["lng"] as Double), spot) }

    /** A loaded subscription marker (full opacity, unlike the placeholder) at [spot]. */
    private fun subMarker(markers: List<Marker>, spot: LatLng) = markers.singleOrNull { near(it.position, spot) && it.alpha == 1f }
}
