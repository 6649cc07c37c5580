package ralvolin.app.data

import android.graphics.Bitmap
import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import ralvolin.app.model.ExtremeEvent

import org.joda.time.DateTime

/**
 * Creates [ExtremeEvent]s once all requisite values have been set.
 */
class ExtremeEventCreator(
        /**
         * The [Int] value representing this event's unique identifier code
         */
        var id: Int
) {

    /**
     * The [String] value for the Log tag for this class
     */
    val TAG = "ExtremeEventCreator"

    /**
     * The [Int] value representing the maximum intensity that occurred within this [ExtremeEvent]
     */
    var maxIntensity: Int = 0

    /**
     * The [Int] value representing the maximum accumulation that occurred within this [ExtremeEvent]
     */
    var maxAccumulation: Int = 0

    /**
     * The [Float] value representing the total area that this [ExtremeEvent] covered
     */
    var area: Float = 0f

    /**
     * The [Float] value representing the total volume that this [ExtremeEvent] covered
     */
    var volume: Float = 0f

    /**
     * The [Int] value representing the start time of this [ExtremeEvent]
     */
    var startTime: Int = 0

    /**
     * The [Int] value representing the end time of this [ExtremeEvent]
     */
    var endTime: Int = 0

    /**
     * The [DateTime] instance used to store all of this [ExtremeEvent]'s time-related information.
     */
    var dateGenerated: DateTime? = null

    /**
     * An [ArrayList] containing this [ExtremeEvent]'s tracking coordinates within.
     */
    var trackingCoordinates: ArrayList<LatLng>? = null

    /**
     * The [LatLng] instance representing the center coordinates of this [ExtremeEvent]'s center location
     */
    var eventCenter: LatLng? = null

    /**
     * The [LatLng] instance representing the center coordinates of this [ExtremeEvent]'s images
     * center location
     */
    var imageCenter: LatLng? = null

    /**
     * The [LatLngBounds] that bound this [ExtremeEvent]'s frames within.
     */
    var imageBounds: LatLngBounds? = null

    /**
     * An [Array] of [Bitmap]s representing this [ExtremeEvent]'s frames within.
     */
    var images: Array<Bitmap?>? = null

    /**
     * The [Bitmap] representing this [ExtremeEvent]'s full accumulation image.
     */
    var fullAccumulationImage: Bitmap? = null

    /**
     * Function to return back the duration of this [ExtremeEvent]
     *
     * @return The [Int] value returned from subtracting [startTime] from [endTime]
     */
    val duration: Int
        get() = endTime - startTime

    /**
     * Function that checks all created values are not null and returns back an
     * [ExtremeEvent] if all values are found.
     *
     * @return An [ExtremeEvent] composed of all values initialised within this class
     */
    fun createEvent(): ExtremeEvent? {
        // Branches are tested top to bottom, so only the first missing field is logged and null is
        // returned. A caller sees one missing field per attempt, even when several are unset.
        return when {
            // The numeric fields default to zero and are never checked, so an event can be built
            // with zero intensity, area or times.
            dateGenerated == null -> {
                Log.e(TAG, "createEvent(): ", NoSuchFieldError("dateGenerated could not be found " +
                    "for event $id"))
                null
            }
            trackingCoordinates == null -> {
                Log.e(TAG, "createEvent(): ", NoSuchFieldError("trackingCoordinates could not be " +
                    "found for event $id"))
                null
            }
            eventCenter == null -> {
                Log.e(TAG, "createEvent(): ", NoSuchFieldError("eventCenter could not be " +
                    "found for event $id"))
                null
            }
            imageCenter == null -> {
                Log.e(TAG, "createEvent(): ", NoSuchFieldError("imageCenter could not be " +
                    "found for event $id"))
                null
            }
            imageBounds == null -> {
                Log.e(TAG, "createEvent(): ", NoSuchFieldError("imageBounds could not be " +
                    "found for event $id"))
                null
            }
            images == null -> {
                Log.e(TAG, "createEvent(): ", NoSuchFieldError("images could not be found for " +
                    "event $id"))
                null
            }
            fullAccumulationImage == null -> {
                Log.e(TAG, "createEvent(): ", NoSuchFieldError("fullAccumulationImage could not " +
                    "be found for event $id"))
                null
            }
            else -> {
                // Every nullable field was checked non-null in an earlier branch, so the !!
                // assertions here cannot throw. eventCenter and imageCenter are required by those
                // checks but are not passed to the constructor.
                ExtremeEvent(id, maxIntensity, maxAccumulation, area, volume, startTime, endTime,
                    dateGenerated!!, trackingCoordinates!!, imageBounds!!, images!!,
                    fullAccumulationImage!!
                )
            }
        }
    }

    /**
     * Returns back [id] as a [String] with at least three digits
     *
     * @return [String] containing [id] with prefixed zero(es)
     */
    val stringID: String
        get() {
            // For a negative id, the minus sign counts toward the length, so -5 becomes "0-5".
            var result = ""
            // The loop pads with zeros until the total length reaches three. For example, id 7
            // gives "007", id 42 gives "042", and id 1234 gets no padding and gives "1234".
            while(result.length + id.toString().length < 3) {
                result += "0"
            }
            return result + id
        }
 }
