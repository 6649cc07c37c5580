/*
 * Reads the color of the map pixel under the crosshair and shows the measurement value whose
 * legend color matches it. onResume loads the legend colors and their value labels into two
 * parallel arrays, choosing millimetre or inch labels from the distance-units preference.
 * updateColorScanner then snapshots a GoogleMap, samples the bitmap centre and shows the label of
 * the first legend color within a tolerance. setScannerVisibility and resetScannerValue show, hide
 * or clear the overlay and need onCreateView to have run first.
 */
package ralvolin.app.fragments

import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.apg.mobile.roundtextview.RoundTextView
import com.google.android.gms.maps.GoogleMap
import ralvolin.app.R
import ralvolin.app.utils.Application
import ralvolin.app.utils.PrefEnums
import kotlin.math.abs

class FragmentScanner : Fragment() {

    private lateinit var rootView: View

    /**
     * Parallel to colorValues: colorValues[i] labels measurementColors[i]; both are reloaded on
     * each resume so a unit change takes effect.
     */
    private lateinit var measurementColors: IntArray
    private lateinit var colorValues: Array<String>

    override fun onResume() {
        super.onResume()
        initMeasurementArrays()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_scanner, container, false)
        // The crosshair label starts empty until a snapshot finds a matching color.
        rootView.findViewById<RoundTextView>(R.id.crosshair_textView).setText("")
        return rootView
    }

    private fun initMeasurementArrays() {
        // Init arrays for color scanner
        // First get all colors
        val typedArray = resources.obtainTypedArray(R.array.measurement_colors)
        measurementColors = IntArray(typedArray.length())
        for (i in measurementColors.indices) {
            // An entry that can't be read as a color becomes 0.
            measurementColors[i] = typedArray.getColor(i, 0)
        }
        // The TypedArray must be recycled once read; it is not used again afterwards.
        typedArray.recycle()

        // Then get values
        colorValues = if (Application.app.prefs.distanceMeasurementUnits == PrefEnums.DistanceUnitsPref.METRIC) {
            resources.getStringArray(R.array.measurement_values_mm)
        } else {
            resources.getStringArray(R.array.measurement_values_in)
        }
    }

    fun updateColorScanner(googleMap: GoogleMap) {
        googleMap.snapshot { bmp ->
            // Because snapshot() runs asynchronously, the view may be gone and the bitmap null.
            val view = view ?: return@snapshot
            // Samples the exact centre, e.g. pixel (540, 960) of a 1080x1920 snapshot.
            val color: Int? = bmp?.getPixel(bmp.width/2, bmp.height/2)
            val colorIndex = color?.let { closestColorIndex(it, 20) }
            // A null bitmap leaves the label exactly as it was.
            if (colorIndex != null) {
                // With no legend color inside the tolerance, the label becomes INVISIBLE, which
                // keeps its layout space, unlike the GONE used in resetScannerValue.
                if (colorIndex == -1) {
                    view.findViewById<RoundTextView>(R.id.crosshair_textView).visibility = View.INVISIBLE
                } else {
                    // Requires colorValues to have at least as many entries as measurementColors.
                    val value = colorValues[colorIndex]
                    val unit = if (Application.app.prefs.distanceMeasurementUnits == PrefEnums.DistanceUnitsPref.METRIC) {
                        getString(R.string.millimeters_short)
                    } else {
                        getString(R.string.inch)
                    }
                    view.findViewById<RoundTextView>(R.id.crosshair_textView).apply {
                        text = this@FragmentScanner.resources.getString(R.string.crosshair_text, value, unit)
                        visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    fun setScannerVisibility(isVisible: Boolean) {
        rootView.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    fun resetScannerValue() {
        rootView.findViewById<RoundTextView>(R.id.crosshair_textView).apply {
            text = ""
            visibility = View.GONE
        }
    }

    /**
     * Returns the first index within the limit, not the nearest one, so the array order decides
     * when several colors qualify; e.g. a difference of 17 matches at limit 20, and 20 does not.
     */
    private fun closestColorIndex(color: Int, leniencyLimit: Int): Int {
        for (i in measurementColors.indices) {
            if (rgbDiff(color, measurementColors[i]) < leniencyLimit) {
                return i
            }
        }
        return -1
    }

    /**
     * Sums the absolute red, green and blue differences and ignores alpha, giving 0 to 765; e.g.
     * (100,150,200) against (105,148,210) gives 5+2+10 = 17.
     */
    private fun rgbDiff(color1: Int, color2: Int): Int {
        val c1r = Color.red(color1)
        val c1g = Color.green(color1)
        val c1b = Color.blue(color1)

        val c2r = Color.red(color2)
        val c2g = Color.green(color2)
        val c2b = Color.blue(color2)

        return abs(c1r - c2r) + abs(c1g - c2g) + abs(c1b - c2b)
    }
}
