package ralvolin.app

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import ralvolin.app.activities.ActivityMain
import ralvolin.app.activities.ActivitySplash
import server.RalvoLinServer
import java.io.File
import java.net.URI
import java.util.Locale

/** The stand-in server of stubs/, one per test sandbox; the app's RESTClient is pointed at it. */
object TestServer {
    /**
     * Lazy: the first access starts the server and sets the property, so tests touch it before the
     * app makes a request.
     */
    val server: RalvoLinServer by lazy {
        RalvoLinServer(File(System.getProperty("ralvolin.data", "stubs/data"))).also {
            // Port 0 lets a free port be picked; url() then holds that port, which
            // replacedOnItsPort reads back.
            it.start(0)
            System.setProperty("ralvolin.server", it.url())
        }
    }

    /**
     * Stops the shared server while [block] puts another one on its port (RESTClient's URL is
     * fixed) and stops it again; then the shared one comes back, state and all.
     */
    fun replacedOnItsPort(block: (port: Int) -> Unit) {
        val port = URI(server.url()).port
        server.stop()
        try {
            block(port)
        } finally {
            // This is in finally, so the shared server comes back even when block fails.
            server.start(port)
        }
    }
}

/** The device's geocoder (none runs here): the app makes its own Geocoder, so every instance answers [place]. */
@Implements(Geocoder::class)
class DeviceGeocoder {
    @Implementation
    protected fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
            listOf(Address(Locale.US).apply { locality = place; adminArea = "Test State"; countryName = "United States" })

    companion object {
        var place = ""
    }
}

/** Background work posts to the paused main looper: keep idling it until the condition holds. */
fun idleUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        // The limit is wall-clock time, not the looper's fake clock.
        if (System.currentTimeMillis() > end) fail("timed out")
        shadowOf(Looper.getMainLooper()).idle()
        // Gives background threads time to post their results.
        Thread.sleep(10)
    }
}

/** Launches the app as its user does: the splash, then the ActivityMain it starts. */
fun startApp(): ActivityMain = startMain().get()

fun startMain(): ActivityController<ActivityMain> {
    TestServer.server
    val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
    val next = shadowOf(splash).nextStartedActivity
    // Built from the splash's started intent, so main gets whatever extras the splash set.
    val main = Robolectric.buildActivity(ActivityMain::class.java, next).setup()
    idleUntil { main.get().map() != null }
    return main
}

/** The map stand-in's GoogleMap, once the MapView has handed it over. */
fun ActivityMain.map(): GoogleMap? {
    var map: GoogleMap? = null
    // The result stays null until the callback has run; the idle runs it if the map is ready.
    findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    return map
}
