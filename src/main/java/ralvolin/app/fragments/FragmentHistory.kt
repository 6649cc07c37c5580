/*
 * Shows a bar chart of one coordinate's rainfall values for up to 24 slots, with the coordinate
 * and values passed in through fragment arguments. newInstance packs both into a Bundle. onCreate
 * reads them back and converts the values into the user's distance units in historicalValues.
 * onCreateView then inflates the layout, styles the chart, builds the bar data from
 * historicalValues and fills in the units label. The chart gesture callbacks have empty bodies.
 */
package ralvolin.app.fragments

import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.google.android.gms.maps.model.LatLng

import ralvolin.app.R
import ralvolin.app.utils.Application
import ralvolin.app.utils.PrefEnums

import java.util.ArrayList
import java.util.Locale

class FragmentHistory : Fragment(), OnChartGestureListener {
    private lateinit var chart: BarChart
    private lateinit var coordinate:LatLng
    private lateinit var historicalValuesInput:FloatArray
    private lateinit var historicalValues:FloatArray
    private lateinit var rootView:View
    private val prefs = Application.app.prefs
    private val TAG = "FragmentHistory"

    companion object {
        /**
         * onCreate reads both keys with non-null assertions, so a FragmentHistory built without
         * these arguments throws in onCreate.
         */
        fun newInstance(coordinate:LatLng, historicalValues:FloatArray):FragmentHistory{
            val args = Bundle()
            args.putParcelable("coordinate", coordinate)
            args.putFloatArray("historicalValues", historicalValues)
            val fragment = FragmentHistory()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        coordinate = arguments.getParcelable<LatLng>("coordinate")!!
        historicalValuesInput = arguments.getFloatArray("historicalValues")!!
        // This must run before onCreateView, because generateBarData reads the lateinit
        // historicalValues that this call fills.
        parseHistoricalValueInput(historicalValuesInput)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_history, container, false)
        chart = rootView.findViewById(R.id.barchart)
        setChartProperties()
        setData()
        setUnitsLabel()
        return rootView
    }

    private fun setChartProperties(){
        // Bar index i is labelled 69 - 3i, so labels count down by three: index 0 shows 69, index
        // 1 shows 66 and index 23 shows 0.
        val xAxisFormatter = IAxisValueFormatter { value, _ -> "${(69-(value*3)).toInt()}" }
        chart.xAxis.let {
            it.valueFormatter = xAxisFormatter
            it.setDrawGridLines(false)
            it.position = XAxis.XAxisPosition.BOTTOM
            it.granularity = 1f
            it.labelCount = 24
            it.textColor = Color.WHITE
            it.axisLineColor = Color.BLACK
        }

        // This looks up the same view id as chart. The empty no-data text leaves the chart blank
        // when setData skips it.
        rootView.findViewById<BarChart>(R.id.barchart).let {
            it.description.isEnabled = false
            it.legend.isEnabled = false
            it.axisLeft.isEnabled = false
            it.axisRight.isEnabled = false
            it.setFitBars(true)
            it.setDrawValueAboveBar(true)
            it.setNoDataText("")
            it.animateY(500)
        }

    }


    private fun setData(){
        val bardata = generateBarData()
        when {
            // When the largest bar is exactly zero, the data is never attached and the no-rainfall
            // text is shown instead of an empty chart.
            bardata.yMax == 0f -> rootView.findViewById<TextView>(R.id.no_rainfall_text).visibility = View.VISIBLE
            else -> chart.data = bardata //Set chart to display BarData
        }
    }

    private fun setUnitsLabel(){
        // Any setting other than METRIC falls through to inches, which matches
        // parseHistoricalValueInput converting every non-METRIC value.
        val units = when (prefs.distanceMeasurementUnits) {
            PrefEnums.DistanceUnitsPref.METRIC -> getString(R.string.millimeters_short)
            else -> getString(R.string.inches_short) //DistanceUnitsPref.IMPERIAL
        }
        rootView.findViewById<TextView>(R.id.rain_measurement_units).text = getString(R.string.history_legend_text, units)
        rootView.findViewById<TextView>(R.id.rain_measurement_units).visibility = View.VISIBLE
    }

    private fun generateBarData():BarData{
        //Convert data in [historicalValues] to List<BarEntry>
        val graphEntries = ArrayList<BarEntry>()
        (0..23).forEach {
            when {
                // Only indexes 0 to 23 are read. Extra values are ignored, and a shorter array
                // logs a warning and skips each missing index, so 20 values give 20 bars.
                historicalValues.size > it -> graphEntries.add(BarEntry(it.toFloat(), historicalValues[it]))
                else ->  Log.w(TAG, "generateBarData():\tMissing y value for index: $it in [historicalValues] at coordinate: $coordinate")
            }
        }

        //Generate [BarDataSet] from [graphEntries]
        val barDataSet = BarDataSet(graphEntries, null)
        // Values of zero or less get no label. Whole numbers drop their decimals, so 3.0 shows as
        // "3", and others round to two places in the default locale, so 0.254 shows as "0.25".
        barDataSet.valueFormatter = IValueFormatter { value, _, _, _ ->  when {
                value <= 0 -> ""
                value % 1 == 0f -> value.toInt().toString()
                else -> String.format(Locale.getDefault(), "%.2f", value)
            }
        }
        barDataSet.setColor(Color.WHITE)
        barDataSet.valueTextSize = 7F
        barDataSet.valueTextColor = Color.WHITE

        //Return [BarData] from [barDataSet]
        val barData = BarData(barDataSet)
        // Each bar takes half of the one-unit spacing between x indexes that granularity 1 sets.
        barData.barWidth = 0.5F
        return barData
    }

    private fun parseHistoricalValueInput(historicalValueInput: FloatArray){
        val units = prefs.distanceMeasurementUnits
        historicalValues = FloatArray(historicalValueInput.size)
            when (units) {
                // This multiplies by the millimetre-to-inch factor, so 10 mm becomes about 0.394
                // in. The METRIC branch copies values unchanged, which means input is taken as
                // millimetres.
                PrefEnums.DistanceUnitsPref.IMPERIAL -> historicalValueInput.forEachIndexed { i, f -> historicalValues[i] = f * 0.0393701F }
                else -> { //DistanceUnitsPref.METRIC
                    historicalValues = FloatArray(historicalValueInput.size)
                    historicalValueInput.forEachIndexed { i, f -> historicalValues[i] = f }
                }
            }
    }

    /**
     * Each OnChartGestureListener callback below is empty, so chart gestures trigger no action in
     * this fragment.
     */
    override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {

    }

    override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {
    }

    override fun onChartLongPressed(me: MotionEvent) {
    }

    override fun onChartDoubleTapped(me: MotionEvent) {
    }

    override fun onChartSingleTapped(me: MotionEvent) {
    }

    override fun onChartFling(me1: MotionEvent, me2: MotionEvent, velocityX: Float, velocityY: Float) {
    }

    override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {
    }

    override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {
    }

}
