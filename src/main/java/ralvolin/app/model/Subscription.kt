/*
 * An alert subscription mapped to and from JSON by Gson: a named location, a threshold and a
 * radius each with its unit, frequency values and optional notice fields. id is -1 unless given,
 * and position builds a fresh LatLng from the private lat and lng on each read.
 */
package ralvolin.app.model

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import ralvolin.app.utils.PrefEnums

class Subscription(
    @SerializedName("request_id") var id: Int = -1,
    @SerializedName("geolocation") val geolocation: String,
    @SerializedName("lat") private val lat: Double,
    @SerializedName("lng") private val lng: Double,
    @SerializedName("threshold") val threshold: Int,
    @SerializedName("hrly") val hrly: Int,
    @SerializedName("thresholdunit") val thresholdunit: PrefEnums.DistanceUnitsThreshold,
    @SerializedName("radius") val radius: Int,
    @SerializedName("radiusunit") val radiusunit: PrefEnums.DistanceUnitsRadius,
    @SerializedName("freq_email") val freq_email: Int,
    @SerializedName("noticetime") val noticetime: String? = null,
    @SerializedName("noticeprep") val noticeprep: Float? = null
) {

    internal val position: LatLng get() = LatLng(lat, lng)
}
