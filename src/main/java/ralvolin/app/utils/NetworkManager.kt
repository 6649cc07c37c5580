/*
 * Wraps the app's network work: a connectivity check, registering the Firebase messaging token,
 * managing alert subscriptions, fetching rainfall, forecast and report data, reading the server
 * lag time and reverse geocoding a coordinate. Most methods return a Kovenant promise at once and
 * settle its deferred later, from inside the Firebase token task listeners or the success and fail
 * handlers of RESTClient.process. The subscription methods start by fetching the messaging token.
 * unsubscribe and removeAllSubscriptions also need the hashed token that a successful subscribe
 * stores in app.prefs, so a subscribe must succeed before either can send a request.
 * downloadLagTime writes the shared lagTime field, and callers get one shared instance through
 * getInstance.
 */
package ralvolin.app.utils

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonArray
import ralvolin.app.model.Report
import ralvolin.app.model.Subscription
import ralvolin.app.utils.Application.Companion.app
import ralvolin.app.utils.PrefEnums.Companion.getSerializedName
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.combine.Tuple2
import nl.komponents.kovenant.deferred
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Period
import org.joda.time.PeriodType
import org.joda.time.format.DateTimeFormat

class NetworkManager {

    /**
     * Holds the most recent lag, in minutes, from downloadLagTime. It starts as null and is set
     * back to null when that method finds no connection. A failed request or an unparsable date
     * leaves the previous value in place.
     */
    var lagTime: Int? = null

    /**
     * Returns false when there is no active network at all, and true while the active network is
     * connected or still connecting.
     */
    fun isConnected(): Boolean {
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    fun submitUser() {
        // The request waits for the token task to succeed. No failure listener is attached, so a
        // failed token task ends without any log.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token != null) {
                val call = RESTClient.ralvoLinClient.submitUserLogin(token)
                RESTClient.process(call)
                    .success {
                        Log.v(TAG, "The user has been submitted to ralvoLin servers.")
                    }
                    .fail { ex ->
                        if (ex is NullPointerException) {
                            Log.v(TAG, "The user has been submitted to ralvoLin servers.")

                        } else {
                            Log.e(TAG, "submitUser():\t", ex)
                        }
                    }

            } else {
                Log.e(TAG, "Unable to submit the user because the firebase token was missing.")
            }
        }
    }

    fun downloadSubscriptions(): Promise<ArrayList<Subscription>, Exception> {
        val deferred = deferred<ArrayList<Subscription>, Exception>()
        // If the token task fails, its exception rejects the promise through the failure listener
        // chained below.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { firebaseToken ->
            if (firebaseToken != null) {
                Log.d(TAG, "Downloading subscriptions for Firebase ID: " + firebaseToken)
                RESTClient.process(RESTClient.ralvoLinClient.getSubscriptions(firebaseToken)).success { data ->
                    // Report successful download.
                    data.forEach { Log.v(TAG, "Retrieved sub with id: " + it.id) }
                    deferred.resolve(data)

                }.fail { ex ->
                    // A non-array response means there are no subscriptions.
                    if(ex.message?.contains("Expected BEGIN_ARRAY but was", true) == true) {
                        Log.d(TAG, "downloadSubscriptions():\tNo subscriptions were found.")
                        deferred.resolve(ArrayList())
                    } else {
                        Log.e(TAG, "downloadSubscriptions():\t", ex)
                        deferred.reject(ex)
                    }
                }
            } else {
                deferred.reject(Exception("Missing Firebase token"))
            }
        }.addOnFailureListener { deferred.reject(it) }
        return deferred.promise
    }

    fun subscribe(subscription: Subscription): Promise<Void?, Exception> {
        val deferred = deferred<Void?, Exception>()
        FirebaseMessaging.getInstance().token.addOnSuccessListener { firebaseToken ->
            if (firebaseToken != null) {
                // The position is narrowed from Double to Float before it is sent, so precision
                // beyond Float is lost.
                val latitude = subscription.position.latitude.toFloat()
                val longitude = subscription.position.longitude.toFloat()
                val threshold = subscription.threshold
                // The unit enums are turned into their serialized names. A null name throws here,
                // inside the listener, and the promise is then never settled.
                val thresholdUnit = getSerializedName(subscription.thresholdunit)!!
                val radius = subscription.radius
                val radiusUnit = getSerializedName(subscription.radiusunit)!!
                val geoLocation = subscription.geolocation
                // Both locality and location are fixed strings. The subscription's own address
                // data is not used for them.
                val locality = "location"

                val location = "Location"

                val hourly = subscription.hrly
                val daily = subscription.freq_email
                val deviceType = 1 // = Android

                RESTClient.process(RESTClient.ralvoLinClient.subscribe(
                    firebaseToken,
                    latitude,
                    longitude,
                    radius,
                    radiusUnit,
                    geoLocation,
                    locality,
                    location,
                    threshold,
                    thresholdUnit,
                    hourly,
                    daily,
                    deviceType)).success { responseJson ->
                        val tag = "subscribe()"

                        // The server must answer with an array of exactly two elements. Any other
                        // size rejects the promise with the whole response in the message.
                        if (responseJson.count() != 2) {
                            val message = "responseJson's contents were unexpected. " + responseJson
                            Log.e("subscribe():", message)
                            deferred.reject(Exception(message))
                            return@success
                        }

                        try {
                            // Set the hashed token.
                            val hashedToken = responseJson[1].asString
                            Log.i(tag, "Subscribing returned the hashed token " + hashedToken)
                            // unsubscribe and removeAllSubscriptions read this hashed token, so it
                            // must be stored before they can build a request. Each later
                            // successful subscribe overwrites it.
                            app.prefs.hashedSubToken = hashedToken

                            // Success.
                            deferred.resolve(null)
                        } catch (ex: Exception) {
                            // Reached when element 1 is not a string or a JSON primitive, because
                            // asString throws in that case.
                            val message = "responseJson's contents couldn't be properly parsed. " + responseJson
                            Log.e("subscribe():", message)
                            deferred.reject(Exception(message))
                        }
                }.fail { ex ->
                    Log.e("subscribe()", "The subscription call failed.", ex)
                    deferred.reject(ex)
                }
            } else {
                deferred.reject(Exception("Missing Firebase token"))
            }
        }.addOnFailureListener { deferred.reject(it) }
        return deferred.promise
    }

    fun unsubscribe(subscription: Subscription) : Promise<Void?, Exception> {
        val deferred = deferred<Void?, Exception>()
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token != null) {
                // Build the request.
                val hashedToken = app.prefs.hashedSubToken?: run {
                    Log.e("unsubscribe()", "Missing hashed token")
                    deferred.reject(Exception("Missing hashed token"))
                    return@addOnSuccessListener
                }

                // The server takes an array of subscription ids. Here it holds only this
                // subscription's id, as a string.
                val tokens = listOf(subscription.id.toString()).toTypedArray()
                RESTClient.process(RESTClient.ralvoLinClient.unsubscribe(token, tokens, hashedToken)).success { response ->
                    Log.d("unsubscribe()", "Response: " + response)
                    // Only this exact response text resolves the promise. Any other successful
                    // response, including one that differs only in case or spacing, is rejected as
                    // invalid.
                    if (response == "The request to remove your device id has been recorded.") {
                        // OK.
                        deferred.resolve(null)
                    } else {
                        // E.
                        deferred.reject(Exception("Invalid response"))
                    }

                }.fail { ex ->
                    Log.e("unsubscribe()", "Unsubscribe response failed.", ex)
                    deferred.reject(ex)
                }

            } else {
                Log.e("subscribe()", "Missing Firebase token")
                deferred.reject(Exception("Missing Firebase token"))
            }
        }.addOnFailureListener { deferred.reject(it) }
        return deferred.promise
    }

    fun removeAllSubscriptions() : Promise<Void?, Exception> {
        val deferred = deferred<Void?, Exception>()
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token != null) {
                // Build the request.
                val hashedToken = app.prefs.hashedSubToken?: run {
                    Log.e("rmAllSubscriptions()", "Missing hashed token")
                    deferred.reject(Exception("Missing hashed token"))
                    return@addOnSuccessListener
                }

                // The single entry "*" is sent in place of subscription ids, in the same
                // unsubscribe call used for one subscription.
                val tokens = listOf("*").toTypedArray()
                RESTClient.process(RESTClient.ralvoLinClient.unsubscribe(token, tokens, hashedToken)).success { response ->
                    Log.d("rmAllSubscriptions()", "Response: " + response)
                    // Unlike unsubscribe, any successful response resolves the promise, whatever
                    // its text.
                    deferred.resolve(null)

                }.fail { ex ->
                    Log.e("rmAllSubscriptions()", "Unsubscribe response failed.", ex)
                    deferred.reject(ex)
                }

            } else {
                Log.e("rmAllSubscriptions()", "Missing Firebase token")
                deferred.reject(Exception("Missing Firebase token"))
            }
        }.addOnFailureListener { deferred.reject(it) }
        return deferred.promise
    }

    fun getRainfallData(coordinate: LatLng) : Promise<FloatArray, Exception> {
        // The coordinates are sent with Double's default toString, not rounded like the forecast
        // and report requests.
        val latitude = coordinate.latitude.toString()
        val longitude = coordinate.longitude.toString()

        val deferred = deferred<FloatArray, Exception>()
        // Retrieve the data from REST API.
        RESTClient.process(RESTClient.ralvoLinClient.getRainfallData(latitude, longitude, "viewccs")).success { rootArray ->

            val dataList = try {
                // The path is the first root element, then its "result" array, the first element
                // of that, and finally its "query" member. That member's JSON text has braces and
                // double quotes stripped and is split on commas, so a query ending in "1.2,0.5,,"
                // gives the tokens 1.2, 0.5 and two empty strings.
                rootArray.first().asJsonObject["result"].asJsonArray.first().asJsonObject["query"].toString()
                    .replace(Regex("[{\"}]"), "")
                    .split(Regex(","))
                    .run {
                        // Remove empty values from the end of the list.
                        for (i in lastIndex downTo 0) {
                            if (get(i).isNotEmpty()) {
                                // Keeps everything up to the last non-empty token. For 1.2, 0.5,
                                // "", "" the last non-empty index is 1, so take(2) returns the
                                // first two tokens. Empty tokens in the middle are kept and become
                                // 0 after parsing fails.
                                return@run take(i + 1)
                            }
                        }
                        // Reached only when every token is empty, which gives an empty FloatArray
                        // and resolves it as an empty result.
                        return@run emptyList()
                    }

            } catch (ex: Exception) {
                // Something went wrong.
                Log.e(TAG, "getRainfallData():\t", ex)
                // A missing member, a wrong JSON type or an empty array on the path throws, and
                // that exception rejects the promise.
                deferred.reject(ex)
                return@success
            }

            // Convert to float array.
            val data = FloatArray(dataList.size)
            dataList.forEachIndexed { i, tokenStr ->

                if (tokenStr == "NULL") {
                    // A value of NULL can be assumed to be the same as a value of 0 for this purpose.
                    data[i] = 0f
                    // The return only skips to the next token, like continue in a loop.
                    return@forEachIndexed
                }

                // Parse the value as a float.
                var value = 0f
                try {
                    // A token that is not a number is logged and stored as 0, so one bad token
                    // does not fail the whole array.
                    value = tokenStr.toFloat()
                } catch (ex: Exception) {
                    Log.e(TAG, "getRainfallData():\tUnable to generate int value from [tokenStr] $tokenStr", ex)
                }

                // Store value in [data] variable.
                data[i] = value
            }

            // The array is reversed in place, so the last value from the server comes first.
            // Parsed values 1.2, 0.5, 3 resolve as 3, 0.5, 1.2.
            data.reverse()
            deferred.resolve(data)

        }.fail { ex ->
            // Something went wrong.
            Log.e(TAG, "getRainfallData():\t", ex)
            deferred.reject(ex)
        }
        return deferred.promise
    }

    fun getForecastInfo(coordinate: LatLng) : Promise<JsonArray?, Exception> {
        // With US symbols the decimal separator is always a point. The pattern keeps at most five
        // decimals and drops trailing zeros, so 43.1234567 becomes "43.12346" and 43.5 stays
        // "43.5".
        val decimalFormat = DecimalFormat("#.#####", DecimalFormatSymbols(Locale.US))
        val lat = decimalFormat.format(coordinate.latitude)
        val lon = decimalFormat.format(coordinate.longitude)

        val deferred = deferred<JsonArray?, Exception>()
        // Retrieve the data from the REST API.
        RESTClient.process(RESTClient.forecastClient.getForecastInfoByPoint(lat, lon, "json")).success { rootObj ->
            val result = try {
                // Try to retrieve the value in the json.
                val forecasts = rootObj.getAsJsonArray("forecasts")
                // Covers an explicit JSON null. A missing "forecasts" member leaves forecasts
                // null, so this call throws and the catch below handles it.
                if (forecasts.isJsonNull) {
                    Log.i(TAG, "getForecastInfo():\tNo results at this location: $lat, $lon.")
                    deferred.resolve(null)
                    return@success
                }

                forecasts

            } catch (ex: Exception) {
                // Something went wrong.
                Log.e(TAG, "getForecastInfo():\tUnable to retrieve the value in the [keySequence]", ex)
                // Parse problems resolve with null instead of rejecting, so callers get the same
                // result for an unreadable response as for no forecasts. Only a failed request
                // rejects.
                deferred.resolve(null)
                return@success
            }

            deferred.resolve(result)

        }.fail { ex ->
            // Something went wrong.
            Log.e(TAG, "getForecastInfo():\t", ex)
            deferred.reject(ex)
        }
        return deferred.promise
    }

    fun downloadReports(callback: (List<Report>) -> Unit) {
        // Retrieve the number of desired hours in the past from [prefs].
        val hoursInPast = app.prefs.hoursInPast

        // Format the dates and download the data.
        val dateFormat = "yyyy-MM-dd HH:mm:ss"
        // Both bounds are printed in UTC, whatever the device time zone.
        val formatter = DateTimeFormat.forPattern(dateFormat).withZoneUTC()
        val nowTime = DateTime()
        // The window is counted in minutes, so an hoursInPast of 6 gives a start 360 minutes
        // before now.
        val fromDateTime = nowTime.minusMinutes(60 * hoursInPast)
        val toDate = nowTime.toString(formatter)
        val fromDate = fromDateTime.toString(formatter)

        RESTClient.process(RESTClient.ralvoLinClient.getReports(fromDate, toDate))
            .success { data -> callback(data) }
            .fail {
                // Only this exact message counts as no reports, and it is logged at info level.
                // Any other failure is logged as an error. Both cases then hand an empty list to
                // the callback.
                if (it.message == "Expected BEGIN_ARRAY but was STRING at line 1 column 1 path $") {
                    // No reports.
                    Log.i(TAG, "downloadReports():\tNo reports were found.")

                } else {
                    // An important error occurred…
                    Log.e(TAG, "downloadReports():\t", it)
                }

                // The callback runs on failure as well, so callers can treat an empty list as the
                // single no-data result.
                callback(emptyList())
            }
    }

    fun submitReport(report: Report): Promise<String, Exception> {
        Log.i(TAG, "submitReport(): Now submitting the report")

        val dateFormat = "yyyy-MM-dd HH:mm:ss"
        val formatter = DateTimeFormat.forPattern(dateFormat).withZoneUTC()
        val weather = report.weather.value.toString()
        val severity = report.severity.value.toString()
        // The coordinates are sent with three decimals, so 43.12345 becomes "43.123", with a
        // point whatever the default locale.
        val lat = String.format(Locale.US, "%.3f", report.coordinate.latitude)
        // The same rounding is applied to the longitude.
        val lon = String.format(Locale.US, "%.3f", report.coordinate.longitude)
        // The report date is printed in UTC with the same pattern used for downloading reports.
        val date = report.date.toString(formatter)

        val deferred = deferred<String, Exception>()
        // Submit the report.
        RESTClient.process(RESTClient.ralvoLinClient.submitReport(weather, severity, lat, lon, date, report.address)).success { responseStr ->
            deferred.resolve(responseStr)

        }.fail { ex ->
            // Something went wrong…
            Log.e(TAG, "submitReport():\t", ex)
            deferred.reject(ex)
        }
        return deferred.promise
    }

    fun downloadLagTime(): Promise<Tuple2<Int, Boolean>, Exception> {
        val deferred = deferred<Tuple2<Int, Boolean>, Exception>()
        // Without a connection the request is skipped, lagTime is cleared and the promise is
        // rejected right away.
        if (!isConnected()) {
            val exception = Exception("Unable to update the lag time because there's no internet connection")
            Log.w(TAG, "downloadLagTime():\t", exception)
            lagTime = null
            deferred.reject(exception)
            return deferred.promise
        }

        RESTClient.process(RESTClient.ralvoLinClient.lagTime).success { dateStr ->
            var dataStr = dateStr

            // Retrieve the date from the dateStr value.
            val dateFormat = "yyyy-MM-dd HH:mm:ss"
            // This formatter has no time zone. The parsed local date and time is read as UTC in
            // the next step.
            val formatter = DateTimeFormat.forPattern(dateFormat)
            if (dataStr.count() > dateFormat.count()) {
                // The text is cut to the 19 characters of the pattern, so anything after the
                // seconds, such as fractional seconds, is dropped before parsing.
                dataStr = dataStr.removeRange(dateFormat.count(), dataStr.count())
            }

            val addTime: DateTime
            try {
                addTime = formatter.parseLocalDateTime(dataStr).toDateTime(DateTimeZone.UTC)
            } catch (ex: Exception) {
                // This is a big problem.
                Log.e(TAG, "downloadLagTime():\t", ex)
                deferred.reject(ex)
                return@success
            }

            // Determine if this date has been seen before.
            var isNew = false
            val prevDate = app.prefs.lastLagDate
            // isNew is true the first time a given truncated date string is seen. The stored value
            // is updated before the lag is calculated.
            if (prevDate == null || prevDate != dataStr) {
                app.prefs.lastLagDate = dataStr
                isNew = true
            }

            // Calculate the number of minutes between the most recent ralvoLin DB update and the present time.
            // Days are the largest field, so a gap of weeks or months is counted in full days.
            val period = Period(addTime, DateTime(DateTimeZone.UTC), PeriodType.dayTime())
            val timeToSubtract = period.days * 24 + period.hours
            // The days and hours are folded into minutes and 60 minutes are subtracted. For 2
            // days, 3 hours and 15 minutes: timeToSubtract is 51, 51 × 60 + 15 = 3075, and 3075 −
            // 60 = 3015 minutes.
            val minutesInLag = timeToSubtract * 60 + period.minutes - 60
            lagTime = minutesInLag

            // Resolves with the lag in minutes and whether this server date is new.
            val tuple = Tuple2(minutesInLag, isNew)
            deferred.resolve(tuple)

        }.fail { ex ->
            // Something went wrong.
            Log.e(TAG, "downloadLagTime():\t", ex)
            deferred.reject(ex)
        }
        return deferred.promise
    }

    fun getAddressFrom(coordinate: LatLng, context: Context): Promise<String, Exception> {
        val deferred = deferred<String, Exception>()

        // Attempt to perform reverse geocoding.
        val geoCoder = Geocoder(context, Locale.getDefault())

        val addresses: List<Address>?
        try {
            // Asks for at most one result. Only the first address is read below.
            addresses = geoCoder.getFromLocation(coordinate.latitude, coordinate.longitude, 1)
        } catch (ex: IOException) {
            Log.e(TAG, "getAddressFrom(): Unable to get a location from the coordinate: " + coordinate, ex)
            deferred.reject(ex)
            return deferred.promise

        } catch (ex: IllegalArgumentException) {
            Log.e(TAG, "getAddressFrom():\tThe passed [coordinate] $coordinate was invalid", ex)
            deferred.reject(ex)
            return deferred.promise

        } catch (ex: NullPointerException) {
            Log.e(TAG, "getAddressFrom():\tLocale was null", ex)
            deferred.reject(ex)
            return deferred.promise
        }

        // A null or empty result rejects the promise with a generic exception.
        if (addresses.isNullOrEmpty()) {
            deferred.reject(Exception("Address = null"))
            return deferred.promise
        }

        // Read the address data into a string.
        var str = ""
        // When the address has no locality, the sub-admin area is used in its place.
        val locality = addresses.first().locality ?: addresses.first().subAdminArea
        locality?.let{ str += it + ", " }
        addresses.first().adminArea?.let { str += it + ", " }
        // Each part that is present is added in turn, so all three present give "Locality,
        // AdminArea, Country".
        addresses.first().countryName?.let { str += it }

        // An address with none of these parts is logged, and the empty string is still resolved as
        // a success.
        if(str == ""){
            Log.e(TAG, "getAddressFrom(): No address found at: " + coordinate)
        }

        // Return the string value.
        deferred.resolve(str)
        return deferred.promise
    }

    companion object {

        /**
         * Holds the instance that getInstance creates on its first call.
         */
        private var mInstance: NetworkManager? = null
        private const val TAG = "NetworkManager"

        /**
         * Creates the instance on first use and returns that same object on every later call, so
         * lagTime is shared by all callers.
         */
        fun getInstance(): NetworkManager {
            if (mInstance === null) {
                mInstance = NetworkManager()
            }
            return mInstance!!
        }
    }
}
