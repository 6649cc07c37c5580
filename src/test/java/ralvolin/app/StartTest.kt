/*
 * Robolectric tests of a first launch and of a configuration change. The first waits for the event
 * and report markers from the shared test server, then checks the first-launch preferences, the
 * Firebase token's registration on the server, the rain tile URL, the imperial legend and the
 * scanner and lag-time fragments. The second opens an event panel and a subscription edit dialog,
 * recreates the activity, and checks that neither comes back while markers still load and respond.
 */
package ralvolin.app

import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ralvolin.app.data.RainLayerURLTileProvider
import ralvolin.app.fragments.FragmentExtremeEventsPanel
import ralvolin.app.fragments.FragmentLagTime
import ralvolin.app.fragments.FragmentScanner
import ralvolin.app.utils.Application

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstLaunchRegistersAndTheMapShowsTheServersData() {
        val main = startApp()
        val map = main.map()!!
        // Two numbered event markers and the three reports of stubs/data.
        idleUntil { map.markers.count { it.title == "1" || it.title == "2" } == 2 && map.markers.size >= 5 }

        val prefs = Application.app.prefs
        // The first launch clears the first-launch flag.
        assertFalse(prefs.isFirstTimeLaunch)
        // The default window after a first launch is 72 hours, which the tile path below reflects.
        assertEquals(72, prefs.hoursInPast)
        var token: String? = null
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        idleUntil { token != null }
        // The device's Firebase token was registered with the server.
        assertTrue(TestServer.server.devices().contains(token))

        val tiles = map.tileOverlays.single().tileProvider as RainLayerURLTileProvider
        // The single tile overlay builds its URL under the 72h segment; for x 1, y 1 and zoom 2 it
        // must end with "/2/1/2.png".
        assertTrue(tiles.getTileUrl(1, 1, 2).toString().endsWith("/72h/2/1/2.png"))
        // At least: ReportTest adds its reports to the server all test classes share.
        assertTrue(map.markers.count { it.snippet?.contains(" ago") == true } >= 3)

        // The legend in the user's units (en-US: imperial), scanner and lag-time fragments.
        val legend = (1..13).map { main.findViewById<TextView>(main.resources.getIdentifier("legendTextView$it", "id", main.packageName)).text.toString() }
        // The en-US first launch picks imperial units, so the legend labels are in inches.
        assertEquals(listOf("0.03", "0.1", "0.2", "0.4", "0.6", "1", "1.4", "2", "4", "6", "12", "20", "\u226524"), legend)
        assertTrue(main.fragmentManager.findFragmentById(R.id.scannerFragment) is FragmentScanner)
        assertTrue(main.fragmentManager.findFragmentById(R.id.lagTimeFragment) is FragmentLagTime)
    }

    @Test
    fun rotatingWithAnEventAndASubscriptionDialogShownStartsTheScreenAfresh() {
        val controller = startMain()
        var map = controller.get().map()!!
        idleUntil { map.markers.any { it.title == "1" } }
        map.clickMarker(map.markers.first { it.title == "1" })
        // Tapping the numbered marker opens the extreme events panel.
        idleUntil { controller.get().fragmentManager.findFragmentByTag(FragmentExtremeEventsPanel.TAG)?.view != null }
        // A long click on the map opens the subscription edit dialog.
        map.longClickMap(LatLng(40.0, -100.0))
        idleUntil { controller.get().fragmentManager.findFragmentByTag("fragment_subscription_edit")?.view != null }

        controller.recreate()
        val main = controller.get()
        idleUntil { main.map() != null }
        // Reassigned because the earlier map belonged to the destroyed activity.
        map = main.map()!!
        assertNull(main.fragmentManager.findFragmentByTag(FragmentExtremeEventsPanel.TAG))
        // Neither the panel nor the dialog is restored after recreation.
        assertNull(main.fragmentManager.findFragmentByTag("fragment_subscription_edit"))
        idleUntil { map.markers.any { it.title == "1" } }
        // Markers reload, and tapping one opens the panel again.
        map.clickMarker(map.markers.first { it.title == "1" })
        idleUntil { main.fragmentManager.findFragmentByTag(FragmentExtremeEventsPanel.TAG)?.view != null }
    }
}
