package ralvolin.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Looper
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (README): `mvn test -Dtest=AppStart`. Starts the stand-in server on its data folder,
 * launches the app, runs it until the map has loaded the server's data, prints what the screen
 * and the map hold and saves a screenshot to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Marked as a test only so the Robolectric runner can start it. Run it by name.
     */
    @Test
    fun start() {
        // A device hands a new connectivity receiver its sticky broadcast: that starts the lag-time badge.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val main = startApp()
        val map = main.map()!!
        // Loaded once the markers stop changing for two seconds.
        var last = -1
        // Reset whenever the marker count changes, so only two stable seconds end the wait.
        var since = System.currentTimeMillis()
        idleUntil(30_000) {
            if (map.markers.size != last) { last = map.markers.size; since = System.currentTimeMillis() }
            // The rain tiles are required too, since the marker count can stay unchanged before
            // anything has loaded.
            map.tileOverlays.isNotEmpty() && System.currentTimeMillis() - since > 2000
        }
        println("Server: ${TestServer.server.url()} (data: ${System.getProperty("ralvolin.data")})")
        println("Screen texts:")
        printTexts(main.window.decorView)
        println("Map: type ${map.mapType}, camera ${map.cameraPosition.target} zoom ${map.cameraPosition.zoom}")
        // Tile (0, 0) at zoom 2 is printed only as a sample URL.
        map.tileOverlays.forEach { println("  rain tiles: ${(it.tileProvider as ralvolin.app.data.RainLayerURLTileProvider).getTileUrl(0, 0, 2)}") }
        map.markers.forEach { println("  marker '${it.title}' at ${it.position}${it.snippet?.let { s -> " - $s" } ?: ""}") }
        map.groundOverlays.forEach { println("  ground overlay at ${it.bounds}") }
        map.circles.forEach { println("  circle at ${it.center}, radius ${it.radius} m") }

        // Let the start's snackbar time out so the screenshot shows the legend panel under it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val view = main.window.decorView
        // The NATIVE graphics mode lets draw() produce real pixels.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File("target/start.png")
        // PNG is lossless, so the quality of 100 is ignored.
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Hidden views and everything under them are skipped.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
