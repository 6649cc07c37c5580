/*
 * Declares the HTTP endpoints the app calls through Retrofit. Each method returns an unexecuted
 * Call that the caller must enqueue or execute, and relative paths are resolved against the
 * Retrofit instance's base URL. Form-encoded POSTs send their parameters as body fields and GETs
 * send them as query parameters. Responses are parsed into Gson JSON trees, model lists or strings
 * by the converters that instance is built with.
 */
package ralvolin.app.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import ralvolin.app.model.Report
import ralvolin.app.model.Subscription
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Contains annotated methods declaring how to use Retrofit to interact with a REST API
 *
 */
interface RetrofitService {

    /**
     * Exposed as a property, so every read builds a fresh Call; a Retrofit Call can only be
     * executed once.
     */
    @get:GET("js/extremeCentroids.php")
    val extremeEventInfo: Call<JsonArray>

    @FormUrlEncoded
    @POST("js/extremeTracking.php")
    fun getExtremeEventTracking(@Field("obj_id") id: Int): Call<JsonArray>

    @get:GET("js/imagetime.txt")
    val imageTime: Call<String>

    /**
     * Requests the same file as imageTime; only the property name differs.
     */
    @get:GET("js/imagetime.txt")
    val lagTime: Call<String>

    @FormUrlEncoded
    @POST("js/loadAppMarker.php")
    fun getReports(
        @Field("startdate") startDate: String,
        @Field("enddate") endDate: String
    ): Call<List<Report>>

    @FormUrlEncoded
    @POST("js/getRainInfoByPoint.php")
    fun getRainfallData(
        @Field("lat") lat: String,
        @Field("lon") lng: String,
        @Field("type") type: String
    ): Call<JsonArray>

    @FormUrlEncoded
    @POST("js/insert_entry_to_iraindb_app.php")
    fun submitUserLogin(@Field("deviceId") firebaseToken: String): Call<Void>

    @FormUrlEncoded
    @POST("js/insertAppLocation.php")
    fun submitReport(
        @Field("weather") weather: String,
        @Field("severity") severity: String,
        @Field("lat") lat: String,
        @Field("lng") lng: String,
        @Field("datetime") datetime: String,
        @Field("address") address: String
    ): Call<String>

    @FormUrlEncoded
    @POST("php/subscribe.php")
    fun subscribe(
        @Field("deviceId") deviceId: String,
        @Field("latsubs") lat: Float,
        @Field("lngsubs") lng: Float,
        @Field("radius") radius: Int,
        @Field("radiusunit") radiusUnits: String,
        @Field("geoLocation") geoLocation: String,
        @Field("qlayer") qlayer: String,
        @Field("_domain") domain: String,
        @Field("threshold") threshold: Int,
        @Field("thresholdunit") thresholdUnits: String,
        @Field("hrly") thresholdHours: Int,
        @Field("freq_email") notificationHourDelay: Int,
        @Field("isandroid") isAndroid: Int
    ): Call<JsonArray>

    @FormUrlEncoded
    @POST("php/subscribe_retrieve.php")
    fun getSubscriptions(@Field("deviceId") deviceId: String): Call<ArrayList<Subscription>>

    /**
     * Each element of request is sent as its own repeated request[] field in the form body.
     */
    @FormUrlEncoded
    @POST("php/removeDevice.php")
    fun unsubscribe(
        @Field("deviceId") deviceId: String,
        @Field("request[]") request: Array<String>,
        @Field("token") hashedToken: String
    ): Call<String>


    @GET
    fun getImagePosition(@Url url: String): Call<String>

    @GET("forecastrss")
    fun getForecastInfoByPoint(
        @Query("lat") lat: String,
        @Query("lon") lon: String,
        @Query("format") format: String
    ): Call<JsonObject>

    /**
     * Overload of the lat/lon variant above: this one sends a single q query plus format and adds
     * a JSON Content-Type header.
     */
    @GET("yql")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun getForecastInfoByPoint(
        @Query("q") query: String,
        @Query("format") format: String
    ): Call<JsonObject>
}
