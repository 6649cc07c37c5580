/*
 * Robolectric tests of the scanner crosshair readout and the my-location button. Native graphics
 * mode is on, so the background colour set on the map view is actually rendered. moveTo moves the
 * camera and then runs the main looper so the map's camera listeners react. startAs sets the
 * permission before the app starts and the device location after it.
 */
package ralvolin.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ralvolin.app.activities.ActivityMain

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerLocationTest {

    /**
     * Location given to the device and expected as the camera target.
     */
    private val user = LatLng(35.468, -97.516)

    private fun GoogleMap.moveTo(position: CameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(position))
        // Runs the listeners the camera move triggers before the caller checks visibility.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theScannerShowsTheLegendValueUnderTheCentreFromZoom6() {
        val main = startApp()
        val map = main.map()!!
        idleUntil { map.tileOverlays.isNotEmpty() }  // the map's listeners are set
        // Root view of the scanner fragment, whose visibility follows the zoom.
        val scanner = main.fragmentManager.findFragmentById(R.id.scannerFragment).view!!
        val value = scanner.findViewById<TextView>(R.id.crosshair_textView)

        // #00C800 is the 4th legend colour (0.4 in); this one is 8 off it, within the tolerance.
        main.findViewById<MapView>(R.id.mapView).setBackgroundColor(0xFF03C502.toInt())
        // At zoom 6 the readout is expected to appear.
        map.moveTo(CameraPosition(user, 6f))
        idleUntil { value.visibility == View.VISIBLE }
        // The en-US first launch chose imperial, so the value is shown in inches.
        assertEquals("0.4 in", value.text.toString())
        assertEquals(View.VISIBLE, scanner.visibility)

        map.moveTo(CameraPosition(user, 5f))
        // At zoom 5 the scanner is hidden again, with no wait needed after moveTo's idle.
        assertEquals(View.GONE, scanner.visibility)
    }

    @Test
    fun theLocationControlFocusesOnTheUsersLastKnownLocation() {
        val main = startAs(granted = true)
        val map = main.map()!!
        // The click moves the camera to the last known location at cameraFocusZoom.
        main.findViewById<Button>(R.id.my_location_button).performClick()
        // Checked before the looper runs the move's end, which opens the rain timeline.
        assertEquals(CameraPosition(user, cameraFocusZoom), map.cameraPosition)
    }

    @Test
    fun theLocationControlDoesNothingWhenThePermissionIsDenied() {
        val main = startAs(granted = false)
        val map = main.map()!!
        // Camera position before the click, to compare against after the refusal.
        val camera = map.cameraPosition
        main.findViewById<Button>(R.id.my_location_button).performClick()
        // With the permission denied, the click requests it instead of moving the camera.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())

        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        // After the refusal the camera has not moved.
        assertEquals(camera, map.cameraPosition)
    }

    /**
     * Starts the app, then gives the device a last known location at [user]: set only now, so the
     * start's own focus on the user doesn't open the rain timeline (see the report).
     */
    private fun startAs(granted: Boolean): ActivityMain {
        val app = RuntimeEnvironment.getApplication()
        // The permission state is set before startApp, so the app sees it from its first check.
        if (granted) shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION) else shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
        val main = startApp()
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = user.latitude; longitude = user.longitude; accuracy = 10f })
        return main
    }
}
