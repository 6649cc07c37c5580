/*
 * Robolectric tests of the report button, using the DeviceGeocoder shadow to supply the town.
 * startAt grants location permission, starts the app, and only then sets the GPS last known
 * location and the geocoder's place. report clicks the button and then the given items, one per
 * alert dialog, in order. The tests check what reaches the shared test server and what the map
 * shows; because the server's reports persist across tests, they compare counts before and after,
 * or use the last report.
 */
package ralvolin.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ralvolin.app.activities.ActivityMain
import ralvolin.app.utils.Application
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class ReportTest {

    /**
     * Starts the app with the permission granted, then puts the user at lat, lng in [town]; set
     * only now so the start's focus on the user doesn't open the rain timeline (see the report).
     */
    private fun startAt(town: String, lat: Double, lng: Double): ActivityMain {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        val main = startApp()
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 10f })
        // Sets the town the shadow geocoder returns; the address sent is expected as "<town>, Test
        // State, United States".
        DeviceGeocoder.place = town
        return main
    }

    private fun ActivityMain.report(vararg choices: Int) {
        findViewById<Button>(R.id.report_button).performClick()
        // Each choice clicks an item in the newest dialog, so the first choice answers the first
        // dialog and the next answers the one it opens.
        for (choice in choices) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
    }

    @Test
    fun aSubmittedReportAppearsWithItsSnippetAndReportsOlderThanHoursInPastDropOut() {
        val main = startAt("Boston", 42.361, -71.057)
        val map = main.map()!!
        val denver = "Denver, Colorado, United States"  // 25 hours old in stubs/data
        // Waits until the Denver marker is on the map, so its later absence shows it was dropped,
        // not that it never loaded.
        idleUntil { map.markers.any { it.title == denver } }

        // Lowered to 24 hours so the 25-hour-old Denver report falls outside the window.
        Application.app.prefs.hoursInPast = 24
        main.report(1, 2)  // Rain, Heavy

        val title = "Boston, Test State, United States"
        idleUntil { map.markers.any { it.title == title } }
        val sent = TestServer.server.reports().last()
        // Choosing item 2 of the severity dialog is sent as severity "3"; the coordinates are the
        // last known location.
        assertEquals(listOf("1", "3", 42.361, -71.057, title),
                listOf(sent["weather"], sent["severity"], sent["lat"], sent["lng"], sent["address"]))
        val marker = map.markers.single { it.title == title }
        // Clicking the marker brings up its snippet, expected as "heavy rain : N min ago".
        map.clickMarker(marker)
        assertTrue(marker.snippet, marker.snippet.matches(Regex("heavy rain : \\d+ min ago")))
        assertFalse(map.markers.any { it.title == denver })
        assertTrue(map.markers.any { it.title == "Chicago, Illinois, United States" })
    }

    @Test
    fun noPrecipitationAsksNoSeverityAndSendsSeverityNoneEvenFromADecimalCommaLocale() {
        val main = startAt("Seattle", 47.606, -122.332)
        val reports = TestServer.server.reports().size
        // The number of dialogs shown so far; exactly one more, the weather dialog, must follow.
        val dialogs = ShadowDialog.getShownDialogs().size
        val locale = Locale.getDefault()
        // German formats decimals with a comma; the finally block restores the default so later
        // tests are unaffected.
        Locale.setDefault(Locale.GERMANY)
        try {
            main.report(0)  // No precipitation
            // Waits inside the try, so the report is built and sent while German is still the
            // default.
            idleUntil { TestServer.server.reports().size > reports }
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        val sent = TestServer.server.reports().last()
        // Even under German, the coordinates must arrive as 47.606 and -122.332.
        assertEquals(listOf("0", "0", 47.606, -122.332, "Seattle, Test State, United States"),
                listOf(sent["weather"], sent["severity"], sent["lat"], sent["lng"], sent["address"]))
    }

    @Test
    fun aDeniedPermissionSendsNothing() {
        // Denied before start, so the button has to ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION)
        val main = startApp()
        val reports = TestServer.server.reports().size
        main.findViewById<Button>(R.id.report_button).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())

        // Delivers a refusal as though the user declined the request.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertEquals(reports, TestServer.server.reports().size)
    }
}
