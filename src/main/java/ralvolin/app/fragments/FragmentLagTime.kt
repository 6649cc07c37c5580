/*
 * Shows how far behind the data is as a rounded text label, which a background timer refreshes
 * every minute while the network is up. A local broadcast receiver registered in onCreate passes
 * network changes to onNetworkAccessChanged. On connect, that method starts the timer; on loss, it
 * cancels the timer and paints the label red. Each tick asks NetworkManager for the lag and a
 * flag, writes the result through successUi or failUi, and flashes the label when connected.
 * onStop cancels the timer, and only a later connect broadcast restarts it.
 */
package ralvolin.app.fragments

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.apg.mobile.roundtextview.RoundTextView
import ralvolin.app.R
import ralvolin.app.activities.ActivityMain
import ralvolin.app.utils.Application
import ralvolin.app.utils.NetworkChangeReceiver
import ralvolin.app.utils.NetworkManager
import java.util.Timer
import kotlin.concurrent.timer
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class FragmentLagTime : Fragment() {
    /**
     * Set in onCreate by casting the host activity, so this fragment must be hosted by
     * ActivityMain or the cast throws.
     */
    lateinit var activityMain: ActivityMain
    private lateinit var lagTimeView: View
    /**
     * Null while no refresh is scheduled; initTimers, cancelTimer and the disconnect branch keep
     * at most one live timer.
     */
    private var lagTimeMinuteTimer: Timer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityMain = activity as ActivityMain
        initNetworkListener()
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Every later label update looks up the text view through this root, including updates
        // from timer ticks and network broadcasts.
        lagTimeView = inflater!!.inflate(R.layout.fragment_lag_time, container, false)
        return lagTimeView
    }


    override fun onStop() {
        super.onStop()
        cancelTimer()
    }


    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(Application.app).unregisterReceiver(networkReceiver)
    }


    private fun initTimers() {
        // Cancels any earlier timer so repeated connect broadcasts never stack two refresh loops.
        if (lagTimeMinuteTimer != null) {
            lagTimeMinuteTimer!!.cancel()
            lagTimeMinuteTimer = null
        }

        // Refresh the lag time once a minute
        lagTimeMinuteTimer = timer("lagTimeMinuteTimer", false, 0, 60000) {
            // The first tick runs at once on the timer's own non-daemon thread, so view work is
            // moved to the UI thread by successUi, failUi and runOnUiThread.
            setLagTime()
            flashTimer()
        }
    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or missing extra counts as disconnected.
            val isNetAvail = intent?.getBooleanExtra(NetworkChangeReceiver.IS_NETWORK_AVAILABLE, false) ?: false
            onNetworkAccessChanged(isNetAvail)
        }
    }

    private fun initNetworkListener() {
        val intentFilter = IntentFilter(NetworkChangeReceiver.NETWORK_AVAILABLE_ACTION)
        // Registered on every onCreate and unregistered in onDestroy, so a destroyed fragment
        // never calls onNetworkAccessChanged.
        LocalBroadcastManager.getInstance(Application.app).registerReceiver(networkReceiver, intentFilter)
    }

    private fun cancelTimer() {
        lagTimeMinuteTimer?.cancel()
        lagTimeMinuteTimer = null
    }

    private fun flashTimer() {
        if (!NetworkManager.getInstance().isConnected()) return

        val endColor = ContextCompat.getColor(Application.app, R.color.color_primary_transparent)
        // Fades from blue to the transparent primary color over 1000 ms; the animator is built on
        // the timer thread but started on the UI thread.
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), Color.BLUE, endColor)
        colorAnimation.duration = 1000 // milliseconds
        activity?.runOnUiThread {
            colorAnimation.addUpdateListener { animator ->
                // Reset to blue, then apply the animated color
                lagTimeView.findViewById<RoundTextView>(R.id.lag_time_text_view).setBgColor(Color.BLUE)
                lagTimeView.findViewById<RoundTextView>(R.id.lag_time_text_view).setBgColor(animator.animatedValue as Int)
            }
            colorAnimation.start()
        }
    }


    private fun setLagTime() {
        val app = Application.app
        NetworkManager.getInstance().downloadLagTime() successUi {
            // Splits the minute count, so 135 gives hours 2 and minutes 15 and the hours string,
            // while 45 gives hours 0 and only the minutes string.
            val hours = it.first / 60
            val minutes = it.first % 60
            lagTimeView.findViewById<RoundTextView>(R.id.lag_time_text_view).text =
                    if (hours > 0)
                        app.resources.getString(R.string.lag_time_hours_text, hours.toString(), minutes.toString())
                    else app.resources.getString(R.string.lag_time_min_text, minutes.toString())
            lagTimeView.findViewById<RoundTextView>(R.id.lag_time_text_view).setBgColor(ContextCompat.getColor(app, R.color.color_primary_transparent))
            Log.v(TAG, "------------setLagTime---------():\t[lagtime]: ${it.first}")
            // When the second value is true, sends the load-data broadcast so its listeners
            // reload.
            if (it.second) {
                val broadcastIntent = Intent(getString(R.string.load_data_broadcast))
                LocalBroadcastManager.getInstance(app).sendBroadcast(broadcastIntent)
            }
        } failUi {
            lagTimeView.findViewById<RoundTextView>(R.id.lag_time_text_view).text = resources.getString(R.string.lag_time_failed)
            lagTimeView.findViewById<RoundTextView>(R.id.lag_time_text_view).setBgColor(Color.RED)
            Log.e(TAG, "setLagTime():\t", it)
        }
    }


    fun onNetworkAccessChanged(isConnected: Boolean) {
        if (isConnected) {
            initTimers()
        } else {
            // Shows the same red failure state that failUi uses.
            lagTimeView.findViewById<RoundTextView>(R.id.lag_time_text_view).text = resources.getString(R.string.lag_time_failed)
            lagTimeView.findViewById<RoundTextView>(R.id.lag_time_text_view).setBgColor(Color.RED)
            lagTimeMinuteTimer?.cancel()
            lagTimeMinuteTimer = null
        }
    }


    companion object {
        private const val TAG = "FragmentLagTime"
    }

}
