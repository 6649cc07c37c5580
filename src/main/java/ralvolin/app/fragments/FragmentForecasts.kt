package ralvolin.app.fragments

import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import ralvolin.app.R
import ralvolin.app.utils.Application
import ralvolin.app.utils.PrefEnums

import java.util.ArrayList
import java.util.Locale

import nl.komponents.kovenant.combine.Tuple3

import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows one forecast column per entry of days, so seven columns at most; days whose data cannot be
 * read are left out.
 */
class FragmentForecasts : Fragment() {

    companion object {
        private const val TAG = "FragmentForecasts"
        fun newInstance(forecastsJSON: ArrayList<String>): FragmentForecasts {
            val fragment = FragmentForecasts()
            val args = Bundle()
            args.putStringArrayList("forecasts", forecastsJSON)
            fragment.arguments = args
            return fragment
        }
    }

    private val forecasts: ArrayList<JSONObject> = ArrayList()
    private val days: Array<String> = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Retrieve passed forecast data
        val callingArguments: Bundle = arguments ?: run {
            Log.e(TAG, "onCreate():\tArguments was null")
            return
        }

        // If a string fails to parse, the ones before it stay in forecasts and the ones after it
        // are never read.
        callingArguments.getStringArrayList("forecasts")?.let {
            // Convert JSON string into JSON object
            try {
                for (day in it) {
                    forecasts.add(JSONObject(day))
                }
            } catch (e: JSONException) {
                Log.e(TAG, "onCreate():\tUnable to convert the passed forecast string back into a JSON format", e)
            }
        } ?: run {
            Log.e(TAG, "onCreate():\tCould not retrieve forecasts from arguments.")
            return
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_forecasts, container, false)

        rootView.findViewById<ImageView>(R.id.forecast_powered_by_yahoo_image).setOnClickListener {
            val yahooIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_yahoo)))
            startActivity(yahooIntent)
        }

        val forecastViewParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        forecastViewParams.weight = 1f

        // The index i is passed as the day offset; the value of the day name is not used here.
        val forecastViews = days.mapIndexedNotNull { i, _ -> getForecastView(inflater, container, i) }
        forecastViews.forEach { rootView.findViewById<LinearLayout>(R.id.forecasts_holder).addView(it, forecastViewParams) }

        return rootView
    }

    /**
     * Creates a forecast view showing the given day's data.
     *
     * @param day the index of the day to create the forecast view for
     * @return the forecast view, or null if the day's data could not be read
     */
    private fun getForecastView(inflater: LayoutInflater, container: ViewGroup?, day: Int): View? {
        val forecastView: View = inflater.inflate(R.layout.forecast_view, container, false)

        val dayTV: TextView = forecastView.findViewById(R.id.forecast_day_textView)
        val maxTV: TextView = forecastView.findViewById(R.id.forecast_high_textView)
        val minTV: TextView = forecastView.findViewById(R.id.forecast_low_textView)
        val weatherIV: ImageView = forecastView.findViewById(R.id.forecast_imageView)

        // Create a string of the degrees in the appropriate degree units the user wishes
        val units: String = if (Application.app.prefs.temperatureUnits == PrefEnums.Temperature.CELSIUS) " °C" else " °F"

        // Get the data for the given day
        val data: Tuple3<Float, Float, Int> = getDataForDay(day) ?: return null

        val max: Float = data.first
        val min: Float = data.second
        val imgID: Int = data.third

        // Determine what format to use for max and min temperatures
        val maxFormat: String = if (max % 1f == 0f) "%.0f" else "%.1f"
        val minFormat: String = if (min % 1f == 0f) "%.0f" else "%.1f"

        val maxStr: String = String.format(Locale.getDefault(), maxFormat, max).plus(units)
        val minStr: String = String.format(Locale.getDefault(), minFormat, min).plus(units)

        maxTV.text = maxStr
        minTV.text = minStr

        // Get the current day as an index where Monday = 0, Tuesday = 1, ..., Sunday = 6
        val today: Int = DateTime().dayOfWeek - 1

        // Get the text name for the day
        dayTV.text = days[(today + day + 1) % days.size]

        weatherIV.setImageResource(imgID)

        return forecastView
    }

    /**
     * Returns the forecast data for the given day.
     *
     * @param day the index of the day to get data for
     * @return the forecast data for the given day, or null if it could not be read
     */
    private fun getDataForDay(day: Int): Tuple3<Float, Float, Int>? {
        var max: Float = 0f
        var min: Float = 0f
        var imgID: Int = 0

        try {
            // An index past the end of forecasts throws here, so the method returns null and the
            // view for that day is skipped.
            val jsonDayData: JSONObject = forecasts[day]
            max = jsonDayData.getInt("high").toFloat()
            min = jsonDayData.getInt("low").toFloat()
            val weatherCode: Int = jsonDayData.getInt("code")
            // An unknown code throws here, so the whole day is dropped rather than drawn without
            // an icon.
            val imgName: String = getImage(weatherCode) ?: throw Exception("Unable to getResourceID for $weatherCode")
            // getIdentifier returns 0 when no drawable of that name exists; that 0 is kept and
            // passed on to setImageResource.
            imgID = activity.resources.getIdentifier(imgName, "drawable", activity.packageName)
        } catch (e: Exception) {
            Log.e(TAG, "getDataForDay():\t", e)
            return null
        }

        // Check if the user wants their weather in Celsius or Fahrenheit
        if (Application.app.prefs.temperatureUnits == PrefEnums.Temperature.CELSIUS) {
            // Convert the max and min temperatures to celsius
            max = (max - 32) * (5f / 9f)
            min = (min - 32) * (5f / 9f)
        }

        return Tuple3(max, min, imgID)
    }

    /**
     * Retrieves the name of an appropriate icon to use for the given forecast code.
     *
     * @param code the forecast code given by the Yahoo Weather API
     * @return the name of the weather image for the given forecast code, or null if the code is unknown
     */
    private fun getImage(code: Int): String? {
        return when (code) {
            0, 1, 2 -> "weather_hurricane"
            3, 4, 37, 38, 39, 45, 47 -> "weather_thunderstorms"
            5, 6, 7 -> "weather_mixed_snow_and_sleet"
            8, 9 -> "weather_drizzle"
            10, 11, 12, 40 -> "weather_showers"
            13, 14, 15, 16, 41, 42, 43, 46 -> "weather_snow"
            17 -> "weather_hail"
            18, 35 -> "weather_sleet"
            19, 20, 21, 22 -> "weather_fog"
            23, 24 -> "weather_windy"
            25 -> "weather_cold"
            26 -> "weather_cloudy"
            27, 28, 29, 30, 33, 34, 44 -> "weather_partly_cloudy"
            31, 32, 36 -> "weather_sunny"
            else -> {
                Log.w(TAG, "getImage(): Invalid weather data code for forecast with code: $code")
                null
            }
        }
    }
}
