package ralvolin.app.data

import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.combine.Tuple2

/**
 * Provides the result from plainTextPromise when fillImagePositions() is called
 */
internal class ImagePositionParser(private val id: Int, private val deferred: Deferred<Tuple2<LatLng,LatLngBounds>,Exception>, private val downloader: ExtremeEventDownloader)
    : Function1<String,Unit> {
    override fun invoke(data: String) {
        //! Creates a LatLng object for the center of the image and LatLngBound for the Raindrop maps
        val dataArr = data.split(Regex("([ \\n])+")).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Exactly seven tokens are required: one leading token followed by six numbers.
        if(dataArr.size != 7) {
            val e = IllegalStateException("Response value did not match expected format")
            Log.e(ExtremeEventDownloader.TAG,"fillImagePositions() - id $id:\tfailed due to an invalid response", e)
            deferred.reject(e)
            return
        }

        //! Tries to parse the double values from the dataArr
        val values = DoubleArray(6)
        try {
            for(i in values.indices)
                // Index is shifted by one because the first token is skipped.
                values[i] = dataArr[i+1].toDouble()
        } catch (e : Exception) {
            Log.e(ExtremeEventDownloader.TAG,"fillImagePositions() - id $id:\tUnable to parse an element in dataArr", e)
            deferred.reject(e)
            return
        }

        //! Attempts to instantiant the LatLng and LatLngBound Objects
        val center = LatLng(values[0] - 10 , values[1])
        // Southwest is built from values 3 then 2, so the response gives longitude before latitude
        // here.
        val sw = LatLng(values[3], values[2])
        val ne = LatLng(values[5], values[4])
        // LatLngBounds requires the southwest latitude not to exceed the northeast one, or
        // construction throws.
        val bounds = LatLngBounds(sw, ne)
        Log.d(ExtremeEventDownloader.TAG,"fillImagePositions() - id $id:\tPromise succeeded")
        // Progress updates only when all six values parsed.
        downloader.fragmentPanel.updateProgress(downloader.positionProgressVal)
        deferred.resolve(Tuple2(center,bounds))
    }
}
