/*
 * Runs the app's sliding panel: it inflates the panel layout, fills a thirteen-step depth-rate
 * legend with metric or imperial labels, and drives a one-arc progress indicator. onCreateView
 * must run first, because it sets rootView and panelLegendLayout, which every other method reads.
 * The progress methods post their view changes through the attached activity's UI thread and skip
 * the work when no activity is attached. showTimeline and addEEFragment put a child panel into
 * panel_slide_view with a back-stack entry, and removePanelFragments finds those panels by tag and
 * removes them.
 */
package ralvolin.app.fragments

import android.annotation.SuppressLint
import android.app.Fragment
import android.app.FragmentTransaction
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import devlight.io.library.ArcProgressStackView

import ralvolin.app.R
import ralvolin.app.activities.ActivityMain
import ralvolin.app.model.ExtremeEvent
import ralvolin.app.utils.Application
import ralvolin.app.utils.PrefEnums.DistanceUnitsPref

import org.jetbrains.anko.childrenSequence

class FragmentPanel: Fragment() {

    /**
     * Set in onCreateView. As a lateinit property, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View
    /**
     * Internal, so other code in the module can reach the legend row. It is assigned from the
     * inflated layout in onCreateView.
     */
    internal lateinit var panelLegendLayout: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_panel, container, false)
        panelLegendLayout = rootView.findViewById(R.id.legend_text_layout)
        // The arc starts hidden. startProgress or indeterminatelyLoad make it visible, and
        // endProgress hides it again.
        rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).visibility = View.GONE

        // Set the height of the collapsed panel to the height of the legend
        (activity as ActivityMain).initPanelHeight()
        (activity as ActivityMain).findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).setPanelHeight(panelLegendLayout.height)

        // Gives the arc its single model. indeterminatelyLoad, startProgress, endProgress and
        // updateProgress all read models.first(), which throws on an empty list.
        initProgressIndicator()

        return rootView
    }

    // Remove any fragments that present in the main panel.
    internal fun removePanelFragments() {
        // Cancel any progress bars.
        endProgress()

        // A single transaction removes whichever of the two tagged panels exists, so both go in
        // one commit.
        val tx: FragmentTransaction = fragmentManager.beginTransaction()
        val fragmentTimelinePanel: Fragment? = fragmentManager.findFragmentByTag(FragmentTimelinePanel.TAG)
        val fragmentExtremeEventsPanel: Fragment? = fragmentManager.findFragmentByTag(FragmentExtremeEventsPanel.TAG)
        // Becomes true when either tagged fragment is found. When neither is found, nothing is
        // popped or committed.
        var shouldPop = false
        if (fragmentTimelinePanel != null) {
            tx.remove(fragmentTimelinePanel)
            shouldPop = true
        }
        if (fragmentExtremeEventsPanel != null) {
            tx.remove(fragmentExtremeEventsPanel)
            shouldPop = true
        }
        if (shouldPop) {
            try {
                // Remove the layouts from the backstack
                fragmentManager.popBackStack()
                // popBackStack only enqueues the pop, so the count logged here may still include
                // the entry being removed.
                val backStackCount = fragmentManager.backStackEntryCount
                // Unlike commit, commitAllowingStateLoss does not throw IllegalStateException once
                // the activity has saved its state.
                tx.commitAllowingStateLoss()
                Log.i(ActivityMain.TAG, "removePanelFragments: removed panel fragment. [backStackCount]: $backStackCount")
            } catch (e: Exception) {
                Log.e(ActivityMain.TAG, "Unable to perform the transaction: ", e)
            }
        }
    }

    private fun initProgressIndicator() {
        // One model with an empty title, zero progress and a white colour. This is the arc the
        // progress methods read and change.
        val models = ArrayList<ArcProgressStackView.Model>()
        models.add(ArcProgressStackView.Model("", 0f, Color.WHITE))
        rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).setModels(models)
        rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).requestLayout()
        // requestLayout re-measures the view for the new models, and postInvalidate queues a
        // redraw from any thread.
        rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).postInvalidate()
    }

    override fun onResume() {
        super.onResume()
        // The legend is rebuilt on each resume, so a change to the distance-unit preference shows
        // when the user returns.
        createLegend()
    }

    fun indeterminatelyLoad() {
        activity?.runOnUiThread {
            // Draws a fixed partial arc and spins it instead of reporting real progress.
            // endProgress resets the value and clears the spin.
            rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).models.first().progress = 70f
            rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).visibility = View.VISIBLE
            // Pivots at 0.5 of the view's own width and height, so the arc turns about its centre.
            val animation = RotateAnimation(0f, 360f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f)

            // A linear interpolator keeps the speed steady: one full turn every 1000 ms, repeated
            // without end.
            animation.interpolator = LinearInterpolator()
            animation.duration = 1000
            animation.repeatCount = RotateAnimation.INFINITE
            rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).startAnimation(animation)
        }
    }

    fun startProgress() {
        activity?.runOnUiThread {
            // Resets to zero so that later updateProgress calls add up from an empty arc.
            rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).models.first().progress = 0f
            rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).visibility = View.VISIBLE
        }
    }

    fun endProgress() {
        activity?.runOnUiThread {
            rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).visibility = View.GONE
            // Hides the arc, resets it to zero and cancels any rotation that indeterminatelyLoad
            // started.
            rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).models.first().progress = 0f
            rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).clearAnimation()
        }
    }

    fun updateProgress(value: Float) {
        Log.i(TAG, "Updating progress: $value")
        activity?.runOnUiThread {
            val model = rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).models.first()
            // Adds to the current value instead of setting it. For example, after startProgress,
            // updateProgress(25f) and then updateProgress(25f) leave 50.
            model.progress = model.progress + value
            rootView.findViewById<ArcProgressStackView>(R.id.panel_progress).animateProgress()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun createLegend() {
        val prefs = Application.app.prefs
        val units = prefs.distanceMeasurementUnits
        // Both arrays hold 13 labels to match the 0..12 loop. For example, index 3 gives "10" in
        // metric and "0.4" in imperial. The last label carries a greater-than-or-equal sign.
        val metricDepthRates = arrayOf("1", "3", "5", "10", "15", "25", "35", "50", "100", "150", "300", "500", "\u2265600")
        val imperialDepthRates = arrayOf("0.03", "0.1", "0.2", "0.4", "0.6", "1", "1.4", "2", "4", "6", "12", "20", "\u226524")
        for (i in 0..12) {
            // Every unit value other than METRIC gets the imperial labels.
            val rate: String = if (units == DistanceUnitsPref.METRIC) {
                metricDepthRates[i]
            } else {
                imperialDepthRates[i]
            }
            // Index i writes to legendTextView(i + 1), so index 0 fills legendTextView1 and index
            // 12 fills legendTextView13.
            when (i) {
                0 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView1).text = rate
                1 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView2).text = rate
                2 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView3).text = rate
                3 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView4).text = rate
                4 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView5).text = rate
                5 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView6).text = rate
                6 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView7).text = rate
                7 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView8).text = rate
                8 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView9).text = rate
                9 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView10).text = rate
                10 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView11).text = rate
                11 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView12).text = rate
                12 -> panelLegendLayout.findViewById<TextView>(R.id.legendTextView13).text = rate
            }
        }

        // The unit suffix follows the same METRIC test as the labels, so the suffix and the
        // numbers always agree.
        rootView.findViewById<TextView>(R.id.legend_measurement_text).text = if (units == DistanceUnitsPref.METRIC) {
            getString(R.string.millimeters_short)
        } else {
            getString(R.string.inches_short)
        }

        // Resize the text if this is small form factor
        val display: Display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // The threshold is 480 pixels of display width. At 480 or less, the legend text shrinks to
        // 9 sp.
        if (size.x <= 120 * 4) {
            // panelLegendLayout itself carries the legend_text_layout id, and findViewById matches
            // the view it is called on, so this returns panelLegendLayout.
            val legendLayout = panelLegendLayout.findViewById<LinearLayout>(R.id.legend_text_layout)
            // Each child is cast to TextView, so a child of any other type would throw
            // ClassCastException.
            for (view in legendLayout.childrenSequence()) {
                (view as TextView).textSize = 9f
            }
        }
    }

    fun showTimeline(context: ActivityMain, coordinate: LatLng) {
        try {
            val tx = fragmentManager.beginTransaction()
            // replace clears panel_slide_view and adds the timeline under its TAG, which is how
            // removePanelFragments finds it later. addToBackStack lets Back undo the change.
            tx.replace(R.id.panel_slide_view, FragmentTimelinePanel.newInstance(context, coordinate), FragmentTimelinePanel.TAG)
            tx.addToBackStack(null)
            tx.commitAllowingStateLoss()
        } catch (e: Exception) {
            Log.e(TAG, "Unable to add the extreme event fragment for coordinate $coordinate: ", e)
        }

    }

    fun addEEFragment(context: ActivityMain, extremeEvent: ExtremeEvent) {
        try {
            val tx = fragmentManager.beginTransaction()
            // Follows the same pattern as showTimeline. Because replace clears the container, at
            // most one of the two panels sits there after a commit.
            tx.replace(R.id.panel_slide_view, FragmentExtremeEventsPanel.newInstance(context, extremeEvent), FragmentExtremeEventsPanel.TAG)
            tx.addToBackStack(null)
            tx.commitAllowingStateLoss()
        } catch (e: Exception) {
            Log.e(TAG, "Unable to add the extreme event fragment for event ${extremeEvent.id}: ", e)
        }
    }

    companion object {

        /**
         * The simple class name, used as the tag for this class's log lines.
         */
        val TAG: String = FragmentPanel::class.java.simpleName
        /**
         * Held in the companion, so it is shared by every instance and outlives any one fragment;
         * the fragment itself uses the activity it is attached to.
         */
        var activityMain: ActivityMain? = null

        /**
         * Each call overwrites the shared activityMain, so it holds the activity from the latest
         * call. The fragment is created without an arguments bundle.
         */
        fun newInstance(activityMain: ActivityMain): FragmentPanel {
            this.activityMain = activityMain
            return FragmentPanel()
        }
    }
}
