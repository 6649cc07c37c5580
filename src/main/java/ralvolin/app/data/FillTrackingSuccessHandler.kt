/*
 * Turns a server reply into a track of map points by reading the GeoJSON string in the first row's
 * st_asgeojson field, parsing its coordinates array and converting each two-number pair into a
 * LatLng. A parse failure, a malformed pair or an empty result rejects the deferred and returns at
 * once. On success, it advances the panel's progress by the tracking share and then resolves the
 * deferred with the list, so each call either resolves or rejects the deferred exactly once.
 */
package ralvolin.app.data

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.util.ArrayList
import java.util.NoSuchElementException
import nl.komponents.kovenant.Deferred
import org.json.JSONException

internal class FillTrackingSuccessHandler(
        private val id: Int,
        private val deferred: Deferred<ArrayList<LatLng>, Exception>,
        private val downloader: ExtremeEventDownloader
    ) : (JsonArray) -> Unit {

    override fun invoke(data: JsonArray) {
        val coordinates : JsonArray
        try {
            // An empty data array makes first() throw, and a missing field yields null, so either
            // case ends in the catch below.
            val geoStr = data.first().asJsonObject["st_asgeojson"].asString
            coordinates = JsonParser().parse(geoStr).asJsonObject["coordinates"] as JsonArray
        } catch (e: Exception) {
            Log.w(ExtremeEventDownloader.TAG, "fillTracking() - id $id:\tUnable to retrieve an array of coordinates from the server.", e)
            deferred.reject(e)
            return
        }
        val tracking = ArrayList<LatLng>()
        for (i in coordinates) {
            // Check if the i element is a JsonArray and that indeed has 2 values (long & lat in order)
            try {
                if(i !is JsonArray) {
                    val err = JSONException("coordinates element wasn't an instance of JsonArray")
                    Log.e(ExtremeEventDownloader.TAG, "fillTracking() - id $id:\t", err)
                    throw err
                }
                else if(i.size() != 2){
                    val err = JSONException("coordinates element didn't have only 2 parts")
                    Log.e(ExtremeEventDownloader.TAG, "fillTracking() - id $id:\t", err)
                    throw err
                }

                // GeoJSON puts longitude first, so a pair [12.5, 41.9] becomes LatLng(41.9, 12.5).
                val longLat = Pair(i[0].asDouble, i[1].asDouble)
                tracking.add(LatLng(longLat.second, longLat.first))
            } catch (e: Exception) {
                Log.e(ExtremeEventDownloader.TAG, "fillTracking() - id $id:\tUnable to turn a pair of coordinates into a valid array from coordinate: $i", e)
                deferred.reject(e)
                return
            }
        }

        // This can be true only when the coordinates array had no elements at all.
        if (tracking.isEmpty()) {
            val e = NoSuchElementException("Generated an empty trackingCoordinates array for extreme event #$id")
            Log.w(ExtremeEventDownloader.TAG, "fillTracking() - id $id:\t", e)
            deferred.reject(e)
            return
        }

        Log.d(ExtremeEventDownloader.TAG, "fillTracking() - [id]: Promise succeeded")
        // Progress is updated before resolving, so the panel moves before any follow-up callbacks
        // run.
        downloader.fragmentPanel.updateProgress(downloader.trackingProgressVal)
        deferred.resolve(tracking)
    }
}
