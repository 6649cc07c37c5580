/*
 * A user's weather report, sent and read as JSON through Gson. The time travels as a UTC string in
 * datetimeStr while the DateTime itself is transient, so date parses the string back on first read
 * and caches it. The position likewise travels as separate lat and lng fields, and coordinate
 * rebuilds a LatLng from them. snippet turns weather, severity and age into one display line.
 */
package ralvolin.app.model

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.util.Locale

class Report(
    @SerializedName("weather") val weather: Weather,
    @SerializedName("severity") var severity: Severity,
    datetime: DateTime?,
    coordinate: LatLng,
    @SerializedName("address") val address: String
) {

    @Transient
    private var datetime: DateTime? = datetime

    @SerializedName("datetime")
    private var datetimeStr: String? = datetime?.toString(DATE_FORMAT)

    @SerializedName("lat")
    private val lat = coordinate.latitude
    @SerializedName("lng")
    private val lng = coordinate.longitude

    init {
        // A report with no weather cannot carry a severity, so severity is forced to NONE.
        this.severity = if(this.weather != Weather.NONE) this.severity else Severity.NONE
    }

    val coordinate: LatLng get() = LatLng(lat, lng)

    enum class Weather(val value: Int) {
        @SerializedName("0")
        NONE(0),
        @SerializedName("1")
        RAIN(1),
        @SerializedName("2")
        SNOW(2);
    }

    enum class Severity(val value: Int) {
        @SerializedName("0")
        NONE(0),
        @SerializedName("1")
        LIGHT(1),
        @SerializedName("2")
        MODERATE(2),
        @SerializedName("3")
        HEAVY(3);
    }

    val date: DateTime get() {
        if (this.datetime == null)
            this.datetime = DateTime.parse(this.datetimeStr, DATE_FORMAT)
        return this.datetime!!
    }

    val snippet: String get() {
        var wxPlusSev = "No precipitation"
        // Any severity above NONE prints both words, for example "moderate rain".
        if(this.severity.ordinal >= 1)
            wxPlusSev = "${this.severity.name.lowercase(Locale.getDefault())} ${this.weather.name.lowercase(Locale.getDefault())}"
        // Age is truncated to whole minutes: 135 minutes gives hoursAgo 2 and "2 hours, 15 min
        // ago".
        val minutesAgo = ((DateTime().millis - this.date.millis)/1000/60).toInt()
        val hoursAgo = minutesAgo / 60
        var str = String.format(Locale.US, "%d min ago", minutesAgo)
        if(hoursAgo > 0)
            str = String.format(Locale.US, "%d hours, %d min ago", hoursAgo, minutesAgo%60)
        return "$wxPlusSev : $str"
    }

    companion object {
        /** How the server writes a report's time: UTC, to the second. */
        private val DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC()
    }
}
