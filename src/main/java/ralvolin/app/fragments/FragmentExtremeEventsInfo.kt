/*
 * Shows one extreme event on a pager page, with its start and end times and its peak intensity,
 * peak accumulation, area and volume. The volumes are written in metric or English units,
 * following the user's distance preference. newInstance has to supply the event before the view is
 * built, because onCreateView and setUnitViews read it with `!!`. The view's button moves the
 * shared pager back to its first page.
 */
package ralvolin.app.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import ralvolin.app.R
import ralvolin.app.model.ExtremeEvent
import ralvolin.app.utils.Application
import ralvolin.app.utils.PrefEnums

class FragmentExtremeEventsInfo : Fragment() {

    companion object {
        /**
         * Stores the pager and the event straight into fields of the new fragment, not in its
         * arguments bundle.
         */
        fun newInstance(pager: ViewPager, extremeEvent: ExtremeEvent): FragmentExtremeEventsInfo {
            val fragment = FragmentExtremeEventsInfo()
            fragment.pager = pager
            fragment.extremeEvent = extremeEvent
            return fragment
        }
    }

    private var pager: ViewPager? = null
    private var extremeEvent: ExtremeEvent? = null
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_extreme_events_info, container, false)

        // Add on-click listeners to page buttons
        rootView.findViewById<ImageButton>(R.id.to_extreme_event_controls_button).setOnClickListener { onPageSwitchClicked() }

        // Set the text for the time views
        val pre: String = "From: "
        // The pattern gives a two-digit month, day and year, then the hour on a 12-hour clock with
        // its AM/PM marker.
        val startTime: String = extremeEvent!!.startDateTime.toString("MM/dd/yy ha")
        // An endTime of 0 is taken to mean the event has not ended, so the ongoing string resource
        // is shown in place of a formatted end time.
        val ongoing: String = if (extremeEvent!!.endTime == 0) getString(R.string.extreme_event_ongoing) else extremeEvent!!.endDateTimeStr
        val endTime: String = "To: $ongoing"
        rootView.findViewById<TextView>(R.id.event_from_time_textView).text = pre + startTime
        rootView.findViewById<TextView>(R.id.event_to_time_textView).text = endTime

        // Set the appropriate text information
        setUnitViews()

        return rootView
    }

    private fun setUnitViews() {
        val metricUnits: Boolean = Application.app.prefs.distanceMeasurementUnits === PrefEnums.DistanceUnitsPref.METRIC

        // The default Satellite map units
        //  -> Intensity: mm/3 hrs
        //  -> Accumulation: mm
        //  -> Area: km^2
        //  -> Volume: km^3
        val maxIntensityMetric: Double = Math.round(extremeEvent!!.maxIntensity * 100.0) / 100.0
        // Each value is rounded to two decimals by scaling by 100, rounding to a whole number and
        // scaling back: 3.14159 becomes 314.159, then 314, then 3.14.
        val maxAccMetric: Double = Math.round(extremeEvent!!.maxAccumulation * 100.0) / 100.0
        val areaMetric: Double = Math.round(extremeEvent!!.area * 100.0) / 100.0
        val volumeMetric: Double = Math.round(extremeEvent!!.volume * 100.0) / 100.0

        // If the user's preference was for the english system, then change the units
        //  -> Intensity: in/3 hrs
        //  -> Accumulation: inches
        //  -> Area: miles squared
        //  -> Volume: miles cubed
        val maxIntensityStr: String
        val maxAccStr: String
        val areaStr: String
        val volumeStr: String
        if (metricUnits) {
            maxIntensityStr = "$maxIntensityMetric mm/3hrs"
            maxAccStr = "$maxAccMetric mm"
            areaStr = "$areaMetric km\u00B2"
            volumeStr = "$volumeMetric km\u00B3"
        } else {
            // The English values are converted from the already rounded metric values and then
            // rounded again, for example 10.0 mm times 0.03937 gives 0.3937, shown as 0.39 in.
            val maxIntensityEnglish: Double = Math.round(0.03937f * maxIntensityMetric * 100.0) / 100.0
            val maxAccEnglish: Double = Math.round(0.03937f * maxAccMetric * 100.0) / 100.0
            val areaEnglish: Double = Math.round(0.386102f * areaMetric * 100.0) / 100.0
            val volumeEnglish: Double = Math.round(0.239913f * volumeMetric * 100.0) / 100.0

            maxIntensityStr = "$maxIntensityEnglish in/3hrs"
            maxAccStr = "$maxAccEnglish in"
            areaStr = "$areaEnglish mi\u00B2"
            volumeStr = "$volumeEnglish mi\u00B3"
        }

        // Each string resource takes the finished value with its unit as its format argument.
        rootView.findViewById<TextView>(R.id.event_max_intensity_textView).text = getString(R.string.maxIntensityText, maxIntensityStr)
        rootView.findViewById<TextView>(R.id.event_max_acc_textView).text = getString(R.string.maxAccText, maxAccStr)
        rootView.findViewById<TextView>(R.id.event_area_textView).text = getString(R.string.areaText, areaStr)
        rootView.findViewById<TextView>(R.id.event_volume_textView).text = getString(R.string.volumeText, volumeStr)
    }

    private fun onPageSwitchClicked() {
        // Does nothing when pager is null; otherwise it scrolls to index 0 with the smooth
        // animation.
        pager?.setCurrentItem(0, true)
    }

}
