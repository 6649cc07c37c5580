/*
 * Robolectric tests that tap a point on the app's map and check the rain-history bar chart and the
 * forecast rows that the timeline panel shows, in metric and imperial units, plus what happens
 * when there is no network. Each test starts the app, and inspect taps the map and idles the main
 * looper until the panel's two child pages have views, returning the history and forecasts page
 * views. The helpers chartValues, text and column read values back out of those views. Expected
 * values are fixed from the first point's stub data, and days() rebuilds the weekday names from
 * today's date.
 */
package ralvolin.app

import android.app.Fragment
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ralvolin.app.activities.ActivityMain
import ralvolin.app.fragments.FragmentForecasts
import ralvolin.app.fragments.FragmentHistory
import ralvolin.app.fragments.FragmentTimelinePanel
import ralvolin.app.utils.Application
import ralvolin.app.utils.PrefEnums
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class InspectRainTest {
    // stubs/data/points.json's first point: its 24 amounts in mm, newest first ("NULL" and "" as 0),
    // and the 7 days' highs and lows in F, the 6th with an unknown code.
    private val oklahoma = LatLng(35.47, -97.52)
    /**
     * The literal is written newest first and then reversed, so index 0 holds the oldest amount,
     * which is the order the chart's entries are expected to have.
     */
    private val rainMm = floatArrayOf(2.4f, 5.1f, 0f, 12.8f, 9.6f, 3.2f, 0.5f, 0f, 0f, 0f, 0f, 0f,
            0f, 1.1f, 4.7f, 7.3f, 2.2f, 0f, 0f, 0f, 0.3f, 1.9f, 0f, 0f).reversedArray()
    /**
     * These are day offsets from today; offset 5, the sixth day with the unknown code, is absent
     * because its row is expected to be dropped.
     */
    private val knownDays = listOf(0, 1, 2, 3, 4, 6)

    @Test
    fun tapOnTheMapShowsTheRainHistoryAndTheForecasts() {
        val main = startApp()
        // Set after startApp, so these override the units the first launch picked from the locale.
        Application.app.prefs.distanceMeasurementUnits = PrefEnums.DistanceUnitsPref.METRIC
        Application.app.prefs.temperatureUnits = PrefEnums.Temperature.CELSIUS
        val (history, forecasts) = inspect(main, oklahoma)

        // The tapped point must have gained a marker.
        assertTrue(main.map()!!.markers.any { it.position == oklahoma })
        assertEquals("Rainfall (mm) per 3 hours, by hours ago", history.text(R.id.rain_measurement_units))
        assertEquals(rainMm.toList(), chartValues(history))
        // The day with code 3200 is left out.
        assertEquals(days(), forecasts.column(R.id.forecast_day_textView))
        // Celsius is shown to one decimal, for example 78 °F gives (78 − 32) × 5 / 9 = 25.56,
        // shown as "25.6 °C".
        assertEquals(listOf("25.6 °C", "23.3 °C", "21.1 °C", "22.2 °C", "25.0 °C", "27.8 °C"), forecasts.column(R.id.forecast_high_textView))
        // Worked the same way, 61 °F gives 29 × 5 / 9 = 16.11, shown as "16.1 °C".
        assertEquals(listOf("16.1 °C", "14.4 °C", "12.8 °C", "12.2 °C", "13.9 °C", "17.2 °C"), forecasts.column(R.id.forecast_low_textView))

        // Beyond the tiles (the lag time is known now, so an inspection would mark the point at once).
        val north = LatLng(61.0, -97.52)
        main.map()!!.clickMap(north)
        // Runs the click's posted work before the marker checks.
        shadowOf(Looper.getMainLooper()).idle()
        // No marker is added at the far point, and the earlier marker stays.
        assertFalse(main.map()!!.markers.any { it.position == north })
        assertTrue(main.map()!!.markers.any { it.position == oklahoma })
    }

    @Test
    fun imperialUnitsConvertTheAmountsAndTemperatures() {
        val main = startApp() // en-US: the first launch picks imperial units and Fahrenheit
        val (history, forecasts) = inspect(main, oklahoma)

        assertEquals("Rainfall (in) per 3 hours, by hours ago", history.text(R.id.rain_measurement_units))
        val inches = chartValues(history)
        // Each bar must equal the millimetre amount divided by 25.4 within 0.0005, for example
        // 12.8 mm gives 0.504 in.
        rainMm.forEachIndexed { i, mm -> assertEquals(mm / 25.4f, inches[i], 0.0005f) }
        // Fahrenheit is shown as whole degrees, for the same six days as in metric.
        assertEquals(listOf("78 °F", "74 °F", "70 °F", "72 °F", "77 °F", "82 °F"), forecasts.column(R.id.forecast_high_textView))
        assertEquals(listOf("61 °F", "58 °F", "55 °F", "54 °F", "57 °F", "63 °F"), forecasts.column(R.id.forecast_low_textView))
    }

    @Test
    fun withoutNetworkATapAsksNothing() {
        val main = startApp()
        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With a null network info, the connectivity shadow reports no active network.
        shadowOf(cm).setActiveNetworkInfo(null)
        main.map()!!.clickMap(oklahoma)
        // Polls until some TextView anywhere in the window shows the no-network message, found
        // through the recursive texts() walk.
        idleUntil { main.window.decorView.texts().contains(main.getString(R.string.no_network_available)) }
        assertFalse(main.map()!!.markers.any { it.position == oklahoma })
        // The tap opened no timeline panel.
        assertNull(main.fragmentManager.findFragmentByTag(FragmentTimelinePanel.TAG))
    }

    /** Taps [latLng] and waits for the timeline panel's history and forecasts pages. */
    private fun inspect(main: ActivityMain, latLng: LatLng): Pair<View, View> {
        main.map()!!.clickMap(latLng)
        // Kept outside the lambda so that the list seen on the last successful poll is the one
        // returned.
        var pages: List<Fragment> = emptyList()
        idleUntil {
            val timeline = main.fragmentManager.findFragmentByTag(FragmentTimelinePanel.TAG)
            // Only fragments whose views exist count, since a page can be added before its view is
            // created; orEmpty covers the case where the panel isn't there yet.
            pages = timeline?.childFragmentManager?.fragments.orEmpty().filter { it.view != null }
            pages.size == 2
        }
        // The pair is always history first, then forecasts, whatever order the fragment manager
        // lists them in.
        return pages.first { it is FragmentHistory }.view!! to pages.first { it is FragmentForecasts }.view!!
    }

    /**
     * single() fails the test if the chart holds anything other than exactly one data set; each
     * entry's y value is one amount.
     */
    private fun chartValues(history: View) =
            history.findViewById<BarChart>(R.id.barchart).data.dataSets.single().entries.map { it.y }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns one string per child row of forecasts_holder, in display order, each read from the
     * view with the given id inside that row.
     */
    private fun View.column(id: Int): List<String> {
        val holder = findViewById<LinearLayout>(R.id.forecasts_holder)
        return (0 until holder.childCount).map { holder.getChildAt(it).text(id) }
    }

    /**
     * Collects text depth-first; TextView is checked before ViewGroup, and any other leaf view
     * adds nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * Uses short US names, such as "Mon", for today plus each known offset.
     */
    private fun days() = knownDays.map { LocalDate.now().plusDays(it.toLong()).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US) }
}
