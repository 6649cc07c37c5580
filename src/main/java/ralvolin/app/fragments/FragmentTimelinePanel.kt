/*
 * Loads rainfall history and forecast data for a map coordinate on background tasks, then fills a
 * pager with a history page and, if forecasts arrived, a forecast page. Instances must come from
 * newInstance, which sets the lateinit activity reference and the coordinate argument that
 * onCreate reads. onCreate starts both requests, onCreateView inflates rootView, and the success
 * path later writes the pager adapter into that view.
 */
package ralvolin.app.fragments

import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import ralvolin.app.R
import ralvolin.app.activities.ActivityMain
import ralvolin.app.utils.NetworkManager
import ralvolin.app.utils.PagerAdapter

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.combine.Tuple2
import nl.komponents.kovenant.combine.and
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi

import org.json.JSONException

class FragmentTimelinePanel : Fragment() {
    private lateinit var activityMain: ActivityMain
    private lateinit var rootView: View

    private lateinit var promiseCombination: Promise<Tuple2<FloatArray, JsonArray?>, Exception>
    private lateinit var coordinate: LatLng

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Progress starts before the argument check; activityMain is lateinit, so this throws if
        // the fragment was not built through newInstance.
        this.activityMain.fragmentPanel.indeterminatelyLoad()

        if (arguments == null) {
            Log.e(TAG, "onCreate():\tNull Arguments")
            return
        }

        coordinate = arguments!!.getParcelable<LatLng>("coordinate")!!

        val promiseRainfall = task { NetworkManager.getInstance().getRainfallData(coordinate).get() }

        // The combined promise succeeds with a Tuple2 only when both tasks succeed, and fails if
        // either one fails.
        promiseCombination = promiseRainfall and
                task { NetworkManager.getInstance().getForecastInfo(coordinate).get() }

        promiseCombination
                .success {
                    Log.v(TAG, "onCreate(): promiseCombination succeeded")
                    onPromisesSucceeded(it.first, it.second)
                }
                .failUi {

                    Log.e(TAG, "onCreate(): promiseCombination failed")
                    // On failure the sliding panel is collapsed and a snackbar is shown.
                    activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
                            .panelState = SlidingUpPanelLayout.PanelState.COLLAPSED

                    activityMain.showSnackbar(R.string.data_location_load_failed)
                }
                .alwaysUi { activityMain.fragmentPanel.endProgress() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_timeline_panel, container, false)

        return rootView
    }

    /**
     * Always builds the history page first; the forecast page is appended only when forecasts is
     * non-null.
     */
    private fun onPromisesSucceeded(history: FloatArray, forecasts: JsonArray?) {
        val fragmentHistory = FragmentHistory.newInstance(coordinate, history)
        val fragments = arrayListOf<Fragment>(fragmentHistory)

        if (forecasts != null) {
            val forecastsJsonString = arrayListOf<String>()

            // Indices 0 through 6 give up to seven forecast entries; an index that throws
            // JSONException is logged and skipped, so the other entries still load.
            for (i in 0..6) {
                val forecast: String
                try {
                    forecast = forecasts.get(i).toString()
                    forecastsJsonString.add(forecast)
                } catch (e: JSONException) {
                    Log.e(TAG, "onPromisesSucceeded():\tUnable to generate JSONObject forecast from index $i", e)
                }

            }

            val fragmentForecasts = FragmentForecasts.newInstance(forecastsJsonString)
            fragments.add(fragmentForecasts)
        }

        // A detached fragment has no activity, so the pager is left unset.
        if (activity == null) {
            return
        }

        // endProgress also runs in alwaysUi, so on success it is called twice.
        activity!!.runOnUiThread {
            val adapter = PagerAdapter(childFragmentManager, fragments)
            rootView.findViewById<ViewPager>(R.id.timeline_pager).adapter = adapter
            activityMain.fragmentPanel.endProgress()
        }
    }

    companion object {
        val TAG: String = FragmentTimelinePanel::class.java.simpleName

        fun newInstance(context: ActivityMain, coordinate: LatLng): FragmentTimelinePanel {
            val fragment = FragmentTimelinePanel()
            // The activity is kept on the instance, while the coordinate goes into the arguments
            // Bundle.
            fragment.activityMain = context

            val args = Bundle()
            args.putParcelable("coordinate", coordinate)
            fragment.arguments = args

            return fragment
        }
    }
}
