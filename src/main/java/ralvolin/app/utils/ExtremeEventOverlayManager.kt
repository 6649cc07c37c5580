/*
 * Shows one downloaded extreme event on the map as an image overlay, can draw its track as a white
 * line with an arrowhead, and animates its frames. presentExtremeEvent first tears down any
 * earlier event, then downloads the event whose id is the marker title, stores it and adds the
 * overlay, and tracking is drawn from that stored event. Animation ticks on a Timer thread and
 * hops to the UI thread to advance a shared frame index through changeEventImage. On the last
 * frame the timer stops and a main-looper Handler restarts it after twice the frame delay.
 * removeExtremeEventUI undoes all of this and frees the event's images in the background.
 */
package ralvolin.app.utils

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import ralvolin.app.R
import ralvolin.app.data.ExtremeEventDownloader
import ralvolin.app.fragments.FragmentExtremeEventsPanel
import ralvolin.app.fragments.FragmentMap
import ralvolin.app.fragments.FragmentPanel
import ralvolin.app.model.ExtremeEvent
import nl.komponents.kovenant.FailedException
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.io.InvalidObjectException
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin

class ExtremeEventOverlayManager private constructor(private val fragmentMap: FragmentMap) {

    companion object {
        val TAG: String = "ExtremeEventOverlayManager"
        private var instance: ExtremeEventOverlayManager? = null

        /**
         * Reuses the cached manager only for the fragment it was built for. Another fragment (a
         * recreated or a second ActivityMain's map) gets a new one, which replaces the cache.
         */
        fun getInstance(_fragmentMap: FragmentMap): ExtremeEventOverlayManager {
            instance?.let {
                // Fragments are compared by identity (===), not by equals.
                if (it.fragmentMap === _fragmentMap) {
                    return it
                }
            }

            val extremeEventOverlayManager = ExtremeEventOverlayManager(_fragmentMap)
            instance = extremeEventOverlayManager

            return extremeEventOverlayManager
        }
    }

    private val prefs: Prefs = Application.app.prefs
    /**
     * Frame delays in milliseconds, indexed by PrefEnums.EEAnimationDelay ordinal, so VERY_SLOW is
     * 700 and VERY_FAST is 75; the order and count must match that enum's five constants.
     */
    private val eeAnimationSpeeds: ArrayList<Int> = arrayListOf(700, 500, 300, 150, 75)
    private var extremeEventAnimationTimer: Timer? = null
    /** Holds the delayed restart after the pause on the last frame, so a stop can cancel it. */
    private val restartHandler = Handler(Looper.getMainLooper())
    /**
     * Shared by timer ticks and direct changeEventImage calls; it is not reset when an event is
     * removed, so the next event resumes from it, wrapped modulo its frame count.
     */
    private var currentExtremeEventsImageIndex: Int = 0

    private var extremeEventsOverlay: GroundOverlay? = null
    private var extremeEventMarker: Marker? = null
    private var trackingOverlay: Polyline? = null
    private var trackingArrowOverlay: Polygon? = null
    /**
     * Set only when a download succeeds and cleared in removeOverlay; the animation and tracking
     * code read it.
     */
    private var presentedEvent: ExtremeEvent? = null

    fun presentExtremeEvent(marker: Marker, fragmentPanel: FragmentPanel): Promise<ExtremeEvent, Exception> {
        // Clears the previous overlay, tracking, animation and any running download before a new
        // one starts.
        removeExtremeEventUI()
        // With a null title no download starts and the returned promise stays pending; a
        // non-numeric title makes toInt throw.
        val extremeEventID: Int? = marker.title?.toInt()
        fragmentMap.activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
                .panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        val deferred = deferred<ExtremeEvent, Exception>()

        val extremeEventDownloader = ExtremeEventDownloader.getInstance(fragmentMap.activityMain)
        extremeEventID?.let { id ->
            extremeEventDownloader.downloadExtremeEvent(fragmentPanel, id)
                    .success { extremeEvent ->
                        Log.v(TAG, "presentExtremeEvent(): combined tasks succeeded")
                        // presentedEvent must be set before addOverlayToMap, because the tracking
                        // drawn there reads presentedEvent rather than its argument.
                        presentedEvent = extremeEvent
                        extremeEventMarker = marker
                        addOverlayToMap(extremeEvent)
                        deferred.resolve(extremeEvent)
                    }
                    .fail { e ->
                        when (e) {
                            is CancellationException, is InterruptedException, is FailedException ->
                                Log.w(TAG, "presentExtremeEvent() - id $id:\tcancelled")
                            else ->
                                Log.e(TAG, "presentExtremeEvent() - id $id:\tFailed", e)
                        }
                        // Cancellation-type failures are only logged as warnings, but every
                        // failure still rejects the caller's promise.
                        deferred.reject(e)
                    }

        }

        return deferred.promise
    }

    fun removeExtremeEventUI() {
        removeOverlay()
        cancelLoading()
        fragmentMap.resetExtremeEventMarkersAlpha()
    }

    private fun addOverlayToMap(event: ExtremeEvent) {
        val groundOverlayOptions = GroundOverlayOptions()
        // The accumulated image is shown first; animation later swaps in frames from event.images
        // over the same bounds.
        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(event.fullAccumulationImage)
        groundOverlayOptions
                .positionFromBounds(event.imageBounds)
                .image(bitmapDescriptor)

        try {
            // Tracking is drawn in the same UI block so that extremeEventsOverlay is already set
            // when presentTracking reads its z-index.
            fragmentMap.activity.runOnUiThread {
                extremeEventsOverlay = fragmentMap.addGroundOverlay(groundOverlayOptions)

                if (prefs.showsExtremeEventTracking) {
                    presentTracking(presentedEvent)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "addOverlayToMap():\t" + event.imageBounds, e)
        }
    }

    /**
     * The last coordinate is the ending point,
     * `val endingCoordLng: Double = coordinates[coordinates.size - 1].longitude`,
     * `val endingCoordLat: Double = coordinates[coordinates.size - 1].latitude`.  Another coordinate
     * is taken away from the end of the coordinates ArrayList (in reference to the original size) to
     * determine the direction of the tracking, `val dLng = coordinates[coordinates.size - 2].longitude - endingCoordLng`
     * and `val dLat = coordinates[coordinates.size - 2].latitude - endingCoordLat`.  The angle
     * between the point and the second-to-last point is calculated, `val angle = atan(abs(dLat/dLng))`.  An
     * arrow is shown that points away from the second-to-last point, so the offsets `dLatOffset` and
     * `dLngOffset` are signed based on the tracking direction. `angle` is added and subtracted by 3pi / 4 to find
     * the two closest adjacent points of the arrow.  These vertices, together with the tip, form the arrow.
     */
    private fun presentTracking(event: ExtremeEvent?) {
        if (event == null) {
            return
        }

        clearTracking()

        val coordinates: java.util.ArrayList<LatLng>
        try {
            coordinates = event.trackingCoordinates
            // InvalidObjectException is an IOException, not a RuntimeException, so a too-short
            // list goes to the second handler below.
            if (coordinates.size < 2) {
                throw InvalidObjectException("There must be two elements in a coordinate")
            }
        } catch (npe: RuntimeException) {
            Log.e(TAG, "addTracking():\tNot showing tracking because a title couldn't be retrieved from the selected marker.", npe)
            return
        } catch (e: Exception) {
            Log.e(TAG, "addTracking():\tUnable to show tracking.", e)
            return
        }

        val numCoords: Int = coordinates.size
        val endingCoordLng: Double = coordinates[coordinates.size - 1].longitude
        val endingCoordLat: Double = coordinates[coordinates.size - 1].latitude

        val dLng: Double = coordinates[numCoords - 2].longitude - endingCoordLng
        val dLat: Double = coordinates[numCoords - 2].latitude - endingCoordLat

        // |dLat / dLng| gives an angle in [0, pi/2] without the quadrant. The signed offsets
        // below restore the direction, so the arrow points away from the second-to-last point.
        val angle: Double = atan(abs(dLat / dLng))
        // Example: last point (10, 20) and previous (9, 19) give dLat = dLng = -1, angle = pi/4
        // and both offsets +0.2, so the tip is near (10.212, 20.212), heading north-east away from
        // (9, 19). If dLng is 0 and dLat is not, abs(dLat / dLng) is infinity and atan gives pi/2,
        // so the arrow is vertical.
        val dLatOffset: Double = ((if (dLat < 0) 1f else -1f) * 0.2f).toDouble()
        val dLngOffset: Double = ((if (dLng < 0) 1f else -1f) * 0.2f).toDouble()

        val arrowCoordinates: ArrayList<LatLng> = ArrayList(5)
        arrowCoordinates.add(LatLng(
                endingCoordLat + 1.5 * dLatOffset * sin(angle),
                endingCoordLng + 1.5 * dLngOffset * cos(angle)))
        arrowCoordinates.add(LatLng(
                endingCoordLat + dLatOffset * sin(angle + 3f * PI / 4f),
                endingCoordLng + dLngOffset * cos(angle + 3f * PI / 4f)))
        // For the example above, angle + 3pi/4 = pi gives the vertex (10, 19.8) and angle - 3pi/4
        // = -pi/2 gives (9.8, 20), which flank the tip.
        arrowCoordinates.add(LatLng(
                endingCoordLat + dLatOffset * sin(angle - 3f * PI / 4f),
                endingCoordLng + dLngOffset * cos(angle - 3f * PI / 4f)))

        // Tracking is drawn only above an existing overlay: the line one z-level up and the arrow
        // two, so the arrow covers the line's end.
        extremeEventsOverlay?.let { groundOverlay ->
            val polylineOptions: PolylineOptions = PolylineOptions()
                    .addAll(coordinates)
                    .jointType(JointType.BEVEL)
                    .width(6f)
                    .color(Color.WHITE)
                    .zIndex(groundOverlay.getZIndex() + 1)

            val arrowPolyOptions = PolygonOptions()
                    .addAll(arrowCoordinates)
                    .strokeColor(Color.WHITE)
                    .fillColor(Color.WHITE)
                    .strokeWidth(2f)
                    .strokeJointType(JointType.BEVEL)
                    .zIndex(groundOverlay.getZIndex() + 2)

            fragmentMap.activity.runOnUiThread {
                trackingOverlay = fragmentMap.addPolyline(polylineOptions)
                trackingArrowOverlay = fragmentMap.addPolygon(arrowPolyOptions)
            }
        } ?: Log.e(TAG, "presentTracking():\textremeEventsOverlay was null")

    }

    private fun clearTracking() {
        // Map shapes are removed on the UI thread, and the fields are nulled there too, so a later
        // presentTracking starts from empty.
        Application.app.runOnUiThread {
            trackingOverlay?.remove()
            trackingOverlay = null
            trackingArrowOverlay?.remove()
            trackingArrowOverlay = null
        }
    }

    fun startEventAnimation() {
        Log.i(TAG, "startEventAnimation():\n$currentExtremeEventsImageIndex")
        // Stopping first keeps at most one timer driving the frame index.
        stopEventAnimation()
        startImageChangeTimer()
    }

    fun stopEventAnimation() {
        // Passing null drops every pending callback, including a restart posted after the
        // last-frame pause.
        restartHandler.removeCallbacksAndMessages(null)
        extremeEventAnimationTimer?.let { timer ->
            timer.cancel()
            timer.purge()
            extremeEventAnimationTimer = null
            Log.i(TAG, "stopEventAnimation(): The EE animation was stopped")
        }
    }

    private fun startImageChangeTimer() {
        Log.i(TAG, "startImageChangeTimer():\tStarting at index $currentExtremeEventsImageIndex")

        val event: ExtremeEvent? = presentedEvent
        if (event == null) {
            Log.e(TAG, "startImageChangeTimer():\tNot starting the timer because the presented event was null")
            return
        }

        // Example: with 10 frames, index 9 becomes -1, so the first tick advances to frame 0.
        if (currentExtremeEventsImageIndex >= event.numFrames - 1) {
            currentExtremeEventsImageIndex = -1
        }

        // Example: NORMAL has ordinal 2, giving 300 ms per frame.
        val frameChangeDelay: Long = eeAnimationSpeeds[prefs.extremeEventAnimationDelay.ordinal].toLong()
        val timerTask = object : TimerTask() {
            override fun run() {
                // The task runs on the Timer thread; map and view work goes to the UI thread, and
                // a tick with no activity is skipped.
                fragmentMap.activity?.runOnUiThread {
                    changeEventImage(1)
                    // Pause on the last frame before restarting the animation
                    if (currentExtremeEventsImageIndex == event.numFrames - 1) {
                        extremeEventAnimationTimer?.cancel()
                        extremeEventAnimationTimer = null

                        // Posted on restartHandler, so stopEventAnimation cancels it.
                        restartHandler.postDelayed({
                            startImageChangeTimer()
                        }, frameChangeDelay * 2)
                    }
                }
            }

        }

        // The timer thread is non-daemon; the first tick comes one delay after the start, and
        // later ticks follow at a fixed rate.
        val timer: Timer = Timer("extremeEventAnimationTimer", false).also { it.scheduleAtFixedRate(timerTask, frameChangeDelay, frameChangeDelay) }
        extremeEventAnimationTimer = timer
    }

    fun changeEventImage(indexChange: Int) {
        val event: ExtremeEvent? = presentedEvent
        if (event == null) {
            val npe = NullPointerException("Presented event was null")
            Log.e(TAG, "changeEventImage():\t", npe)
            return
        }

        val overlay: GroundOverlay? = extremeEventsOverlay
        if (overlay == null) {
            val npe = NullPointerException("The extreme events overlay is null")
            Log.e(TAG, "changeEventImage():\t", npe)
            stopEventAnimation()
            return
        }

        // Kotlin's % keeps the dividend's sign, so stepping back from frame 0 of 10 gives -1,
        // which the loop lifts to 9.
        currentExtremeEventsImageIndex = (currentExtremeEventsImageIndex + indexChange) % event.numFrames
        while (currentExtremeEventsImageIndex < 0) {
            currentExtremeEventsImageIndex += event.numFrames
        }
        val index: Int = currentExtremeEventsImageIndex

        try {
            // A missing bitmap leaves the current image in place, but the time string is still
            // updated below.
            val bitmapDescriptor = event.images[index]?.let { bitmap ->
                BitmapDescriptorFactory.fromBitmap(bitmap)
            }

            // With no activity the method returns before the time string is updated.
            fragmentMap.activity?.runOnUiThread {
                bitmapDescriptor?.let { bitmapDescriptor ->
                    overlay.setImage(bitmapDescriptor)
                }
            } ?: return
        } catch (e: Exception) {
            Log.e(TAG, "changeEventImage():\nUnable to change the event image", e)
            return
        }

        (fragmentMap.activityMain.fragmentManager.findFragmentByTag(FragmentExtremeEventsPanel.TAG) as FragmentExtremeEventsPanel)
                .fragmentExtremeEventsControls.updateTimeString(index)

    }

    private fun cancelLoading(): Boolean {
        val extremeEventDownloader: ExtremeEventDownloader = ExtremeEventDownloader.getInstance(fragmentMap.activityMain)
        // The downloader instance is looked up per activity, so this cancels whatever that
        // activity's downloader is loading.
        extremeEventDownloader.cancelLoading()

        return true
    }

    private fun removeOverlay() {
        clearTracking()

        extremeEventsOverlay?.let { overlay ->
            overlay.remove()
            // The animation is stopped only when an overlay existed, since the timer only changes
            // frames on one.
            stopEventAnimation()
            extremeEventsOverlay = null
            Log.d(TAG, "removeOverlay(): Removed the EE overlay.")
        }

        // Images are released off the UI thread. presentedEvent is cleared here, before a new
        // event can be set, and the background task frees only the event it was handed.
        val event = presentedEvent
        presentedEvent = null
        doAsync {
            event?.deallocImages()
        }

    }

}
