package ralvolin.app

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonSyntaxException
import nl.komponents.kovenant.EmptyException
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ralvolin.app.activities.ActivityMain
import ralvolin.app.data.ExtremeEventDownloader
import ralvolin.app.fragments.FragmentExtremeEventsPanel
import ralvolin.app.utils.Application
import ralvolin.app.utils.PrefEnums
import server.RalvoLinServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration

/**
 * Runs against the shared test server's stub data, except where onOwnServer swaps in a server of
 * its own.
 */
@RunWith(RobolectricTestRunner::class)
class ExtremeEventTest {

    @Test
    fun tappingAnEventMarkerShowsItsOverlayTimesInfoFramesAndPlays() {
        val main = startApp()
        val map = main.map()!!
        idleUntil { map.markers.any { it.title == "1" } }
        map.clickMarker(map.markers.first { it.title == "1" })
        val panel = shownPanel(main)
        fun text(id: Int) = panel.findViewById<TextView>(id).text.toString()

        // Event 1 of stubs/data: 9 hours up to the generation time (3 frames), tracking off by default.
        val overlay = map.groundOverlays.single()
        assertEquals(LatLng(33.0, -100.0), overlay.bounds.southwest)
        assertEquals(LatLng(37.5, -95.0), overlay.bounds.northeast)
        // Tracking is off, so there is no line and no arrow.
        assertTrue(map.polylines.isEmpty() && map.polygons.isEmpty())
        // The server's GMT time, plus the hour GenTimeParseHandler adds, in the device's zone.
        val generated = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC()
                .parseDateTime(URL(TestServer.server.url() + "js/imagetime.txt").readText().trim())
                .plusHours(1).withZone(DateTimeZone.getDefault())
        // The panel's time format, so time(-9) is nine hours before the generation time.
        fun time(hours: Int) = generated.plusHours(hours).toString("MMM dd hh a")
        assertEquals(listOf(time(-9), "Ongoing"), listOf(text(R.id.extreme_event_time_startView), text(R.id.extreme_event_time_endView)))
        // The info view uses another format: MM/dd/yy, with no space before AM or PM.
        assertEquals("From: " + generated.minusHours(9).toString("MM/dd/yy ha"), text(R.id.event_from_time_textView))
        assertEquals("To: Ongoing", text(R.id.event_to_time_textView))
        // 48 mm, 112 mm, 5230.5 km² and 210.75 km³ in en-US's imperial units.
        assertEquals(listOf("Max intensity: 1.89 in/3hrs", "Max accumulation: 4.41 in", "Area: 2019.51 mi²", "Volume: 50.56 mi³"),
                listOf(R.id.event_max_intensity_textView, R.id.event_max_acc_textView, R.id.event_area_textView, R.id.event_volume_textView).map { text(it) })

        // A step forward shows frame 1, three hours on; two steps back wrap round to the last frame.
        val frames = mutableListOf<Bitmap>(overlay.image.bitmap)
        // Records the overlay's image after each click.
        fun step(button: Int) {
            panel.findViewById<ImageButton>(button).performClick()
            frames.add(overlay.image.bitmap)
        }
        step(R.id.forward_button)
        assertEquals(listOf(time(-6), time(-3)), listOf(text(R.id.extreme_event_time_startView), text(R.id.extreme_event_time_endView)))
        step(R.id.back_button)
        // From frame 1, one step back is frame 0, and the next wraps to frame 2: time(-3) to
        // time(0).
        step(R.id.back_button)
        assertEquals(listOf(time(-3), time(0)), listOf(text(R.id.extreme_event_time_startView), text(R.id.extreme_event_time_endView)))
        // The accumulation image and three frames, each a 32x32 GIF of the server.
        assertEquals(4, frames.toSet().size)
        assertTrue(frames.all { it.width == 32 && it.height == 32 })

        // Played from frame 0, the animation waits on the last frame; a pause then keeps it there,
        // where it would have restarted after twice the frame delay and moved on.
        val last = frames.last()
        // Wraps from the last frame to frame 0 before playing.
        step(R.id.forward_button)
        val play = panel.findViewById<ImageButton>(R.id.play_pause_button)
        play.performClick()
        idleUntil { overlay.image.bitmap === last }
        play.performClick()
        // Advances the looper 10 s, then waits 1.5 s of wall time, so a restart scheduled on
        // either clock would have changed the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(1500)
        // Runs whatever the wall-time wait posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(last, overlay.image.bitmap)
    }

    @Test
    fun viewingAnEventAgainShowsUnrecycledImagesInBothAnimationTypes() {
        val main = startApp()
        val map = main.map()!!
        idleUntil { map.markers.count { it.title == "1" || it.title == "2" } == 2 }
        // The preference is set before any marker is tapped, so each pass loads under its own
        // type.
        for (type in listOf(PrefEnums.EEAnimationType.TIME_LAPSE, PrefEnums.EEAnimationType.ACCUMULATION)) {
            Application.app.prefs.extremeEventAnimationType = type
            // Coming back to event 1 after event 2 is the case under test.
            for (id in listOf("1", "2", "1")) {
                val last = map.groundOverlays.singleOrNull()
                map.clickMarker(map.markers.first { it.title == id })
                // Waits for a new overlay object, not just any overlay, to mark the switch.
                idleUntil { map.groundOverlays.singleOrNull().let { it != null && it !== last } }
            }
            val overlay = map.groundOverlays.single()
            val panel = shownPanel(main)
            // The start image, then each of event 1's three frames.
            val shown = mutableListOf(overlay.image.bitmap)
            repeat(3) {
                panel.findViewById<ImageButton>(R.id.forward_button).performClick()
                shown.add(overlay.image.bitmap)
            }
            // The type's name in the message tells which animation failed.
            assertTrue(type.toString(), shown.none { it.isRecycled })
        }
    }

    @Test
    fun unlistedIdsShortEventsBadBoundsAndMissingFramesFail() = onOwnServer {
        val main = startApp()
        val map = main.map()!!
        idleUntil { map.markers.any { it.title == "1" } }
        map.clickMarker(map.markers.first { it.title == "1" })
        // On failure, the event shows no overlay and no panel.
        idleUntil { main.window.decorView.shows(main.getString(R.string.extreme_event_load_failed)) }
        assertTrue(map.groundOverlays.isEmpty())
        assertNull(main.fragmentManager.findFragmentByTag(FragmentExtremeEventsPanel.TAG))

        // Event 1 lasts 2 hours: not one 3-hour frame.
        assertTrue(failure(main, 1) is EmptyException)
        // Event 2's bounds text holds three numbers.
        assertTrue(failure(main, 2) is IndexOutOfBoundsException)
        // Event 4's second frame is missing: the event waits for its frames and fails.
        assertEquals("Image download failed", failure(main, 4).message)
        // Id 5: the list, the bounds file and the tracking all lack it; the first answer decides.
        val e = failure(main, 5)
        assertTrue(e.toString(), e is NoSuchElementException || e is JsonSyntaxException || e.message!!.startsWith("HTTP error 404"))
    }

    @Test
    fun trackingOnShowsTheLineAndAnArrowAheadOfItsEnd() = onOwnServer {
        val main = startApp()
        val map = main.map()!!
        Application.app.prefs.showsExtremeEventTracking = true
        idleUntil { map.markers.any { it.title == "3" } }
        map.clickMarker(map.markers.first { it.title == "3" })
        idleUntil { map.polygons.isNotEmpty() }
        // The line's points are the tracking pairs, in the order given.
        assertEquals(listOf(LatLng(35.0, -97.0), LatLng(35.5, -97.5)), map.polylines.single().points)
        // The track heads north-west; the arrow's tip lies beyond its end that way.
        val tip = map.polygons.single().points[0]
        // North-west means a higher latitude and a more negative longitude than the end at (35.5,
        // -97.5).
        assertTrue(tip.toString(), tip.latitude > 35.5 && tip.longitude < -97.5)
    }

    private fun shownPanel(main: ActivityMain): View {
        var view: View? = null
        idleUntil {
            view = main.fragmentManager.findFragmentByTag(FragmentExtremeEventsPanel.TAG)?.view
            // The panel counts as shown once its volume view exists. The last view read is the one
            // returned.
            view?.findViewById<View>(R.id.event_volume_textView) != null
        }
        return view!!
    }

    /**
     * An exact text match, searched through every descendant.
     */
    private fun View.shows(text: String): Boolean = this is TextView && this.text.toString() == text ||
            this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) }

    private fun failure(main: ActivityMain, id: Int): Exception {
        var error: Exception? = null
        // Called directly, bypassing the UI, so the rejection itself can be inspected.
        ExtremeEventDownloader.getInstance(main).downloadExtremeEvent(main.fragmentPanel, id).fail { error = it }
        idleUntil { error != null }
        return error!!
    }

    /**
     * Runs [block] with a server of three events of its own answering at the shared server's
     * address (RESTClient's URL is fixed), then puts the shared server, state and all, back.
     * 1: 2 hours long; 2: bounds of three numbers; 3: one frame, tracking heading north-west;
     * 4: two frames, the second missing.
     */
    private fun onOwnServer(block: () -> Unit) {
        // A temporary directory, deleted in the finally block.
        val dir = Files.createTempDirectory("events").toFile()
        // starttime is in hours before the generation time, and each full 3 hours makes one frame:
        // -2 gives none, -3 one, -6 two.
        fun event(start: Int, bounds: String, tracking: String) = """{"lat": 35.2, "lon": -97.5, "max_intensity": 30,
            "max_acc": 60, "area": 100.0, "volume": 10.0, "starttime": $start, "endtime": 0, "bounds": $bounds, "tracking": $tracking}"""
        val bounds = "[34.0, -99.0, 36.0, -96.0]"
        val tracking = "[[35.0, -97.0], [35.5, -97.5]]"
        // Events get ids 1 to 4 by their position in the list.
        File(dir, "events.json").writeText("[" + listOf(event(-2, bounds, tracking),
                event(-3, "[34.0, -99.0, 36.0]", tracking), event(-3, bounds, tracking), event(-6, bounds, tracking)).joinToString() + "]")
        // Event 4 gets frame 00 and an image named 01_acc but no frame 01, which is its missing
        // second frame.
        for (name in listOf("002/event002_00", "002/event002_00_acc", "003/event003_00", "003/event003_00_acc", "004/event004_00", "004/event004_01_acc")) {
            // Every file is a copy of one stub GIF.
            File(System.getProperty("ralvolin.data", "stubs/data"), "extremes/001/event001_00.gif").copyTo(File(dir, "extremes/$name.gif"))
        }
        TestServer.replacedOnItsPort { port ->
            val own = RalvoLinServer(dir)
            try {
                // Started on the shared server's port, because RESTClient's URL is fixed.
                own.start(port)
                block()
            } finally {
                // Stopped before the shared server is put back.
                own.stop()
                dir.deleteRecursively()
            }
        }
    }
}
