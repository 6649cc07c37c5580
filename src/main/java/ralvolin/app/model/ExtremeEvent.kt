/*
 * Describes one event: peak values, a time span kept as hour offsets from dateGenerated, a track
 * of coordinates, and frame bitmaps plus a full accumulation image placed within imageBounds.
 * Start and end times are rebuilt from those offsets on each read and formatted for display. Once
 * deallocImages has run, none of these bitmaps may be drawn again.
 */
package ralvolin.app.model

import android.graphics.Bitmap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class ExtremeEvent(
    val id: Int,
    val maxIntensity: Int = 0,
    val maxAccumulation: Int = 0,
    val area: Float = 0.0f,
    val volume: Float = 0.0f,
    val startTime: Int = 0,
    val endTime: Int = 0,
    val dateGenerated: DateTime,
    val trackingCoordinates: ArrayList<LatLng>,
    val imageBounds: LatLngBounds,
    val images: Array<Bitmap?>,
    val fullAccumulationImage: Bitmap
) {
    /**
     * Offsets are whole hours: a dateGenerated of 06:00 with startTime 3 gives 09:00.
     */
    val startDateTime: DateTime get() = dateGenerated.plusHours(startTime)
    private val endDateTime: DateTime get() = dateGenerated.plusHours(endTime)
    val numFrames get() = images.size

    val startDateTimeStr: String
        get() {
            val d = startDateTime.toLocalDateTime()
            // Joda treats the non-letter 0 as literal text, so 15:00 prints as "03 PM" while 11:00
            // stays "11 AM".
            return d.toString(DateTimeFormat.forPattern(
                if(isHourTwoDigits(d.hourOfDay)) "MMM dd h a" else "MMM dd 0h a"
            ))
        }

    val endDateTimeStr: String
        get() {
            val d = endDateTime.toLocalDateTime()
            return d.toString(DateTimeFormat.forPattern(
                if(isHourTwoDigits(d.hourOfDay)) "MMM dd h a" else "MMM dd 0h a"
            ))
        }

    // Hours whose 12-hour form already has two digits (12, 10, 11)
    private fun isHourTwoDigits(hour: Int) =
        hour == 0 || 10 <= hour && hour < 13 || 22 <= hour && hour < 25

    internal fun deallocImages() {
        images.forEachIndexed { index, it->
            it?.recycle()
            // numFrames still reports the old size after this, so callers must expect null slots.
            images[index] = null
        }
        fullAccumulationImage.recycle()
    }
}
