package ralvolin.app.data

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import java.util.ArrayList
import nl.komponents.kovenant.Deferred

/**
 * Turns rows of {"lat", "lon"} objects into LatLngs in row order; the first bad row rejects
 * everything and stops.
 */
internal class GetExtremeEventCoordinatesHandler(
        private val deferred: Deferred<List<LatLng>, Exception>
    ) : (JsonArray) -> Unit {

    override fun invoke(data: JsonArray) {
        val result = ArrayList<LatLng>()

        for ((i, jsonElement) in data.withIndex()) {
            try {
                val jsonObject = jsonElement.asJsonObject
                val lat = jsonObject["lat"].asDouble
                val lng = jsonObject["lon"].asDouble
                // Inserting at i works because result grows by one per iteration, so i always
                // equals its current size.
                result.add(i, LatLng(lat, lng))
            } catch (e: IllegalStateException) {   // This exception is thrown when the JSON is a JsonArray but it has more than 1 element
                Log.e(ExtremeEventDownloader.TAG, "getExtremeEventCoordinates() - [i]: $i:\tLoading was cancelled because an element is of the type JsonArray but contains more than a single element.", e)
                deferred.reject(e)
                return
            } catch (e: ClassCastException) {   // This exception is thrown when the JSON is of another type (int, float, some random calss...) or a JsonPrimitive that isn't a long/int/double
                Log.e(ExtremeEventDownloader.TAG, "getExtremeEventCoordinates() - [i]: $i:\tLoading was cancelled because an element is of not a JsonPrimitive and is not a valid numeric value.", e)
                deferred.reject(e)
                return
            } catch (e: IndexOutOfBoundsException) {
                Log.e(ExtremeEventDownloader.TAG, "getExtremeEventCoordinates() - [i]: $i:\tresult[i]", e)
                deferred.reject(e)
                return
            }
        }

        // An empty input array resolves with an empty list rather than rejecting.
        deferred.resolve(result)
    }
}
