package ralvolin.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.apg.mobile.roundtextview.RoundTextView
import org.joda.time.DateTimeUtils
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ralvolin.app.activities.ActivityMain
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LagTimeTest {
    private lateinit var main: ActivityController<ActivityMain>

    @After
    fun tearDown() {
        // No network cancels the timers of every lag-time badge still registered (other tests'
        // activities too), and the activity's onStop cancels its own.
        DateTimeUtils.setCurrentMillisSystem()
        noNetwork()
        networkChanged()
        shadowOf(Looper.getMainLooper()).idle()
        // In noNetworkShowsTheFailureText this is the second activity, because the first was
        // already destroyed there.
        main.pause().stop().destroy()
    }

    @Test
    fun anImagetime3h30OldShows2Hours30() {
        startMain()
        clockAt(210)
        networkChanged()
        // 210 min (plus 30 s) after the imagetime reads as "2 hours, 30 min".
        idleUntil { badge().text.toString() == "2 hours, 30 min" }
    }

    @Test
    fun theSameImagetimeTwiceReloadsNothingTheSecondTime() {
        startMain()
        var loads = 0
        LocalBroadcastManager.getInstance(main.get()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { loads++ }
        }, IntentFilter(main.get().getString(R.string.load_data_broadcast)))
        clockAt(210)
        networkChanged()
        // Needs both a load broadcast and the updated badge. Then the first round is complete.
        idleUntil { loads >= 1 && badge().text.toString() == "2 hours, 30 min" }
        // Other tests' activities left running get the broadcast too: let their downloads end.
        val settled = System.currentTimeMillis() + 500
        // Waits 500 ms of real time, because the Joda clock is fixed and cannot measure it.
        idleUntil { System.currentTimeMillis() > settled }
        val firstLoads = loads

        clockAt(215)
        networkChanged()
        idleUntil { badge().text.toString() == "2 hours, 35 min" }
        // An unchanged imagetime must send no further load broadcast. Only the badge's age moves
        // on, here to 2 hours, 35 min.
        assertEquals(firstLoads, loads)
    }

    @Test
    fun noNetworkShowsTheFailureText() {
        // The user leaves the app, once its map has loaded, and opens it again.
        startMain()
        val map = main.get().map()!!
        // Waits until the events and at least three reports are on the map, so the first run has
        // fully loaded before it is destroyed.
        idleUntil { map.markers.count { it.title == "1" || it.title == "2" } == 2 && map.markers.count { it.snippet?.contains(" ago") == true } >= 3 }
        main.pause().stop().destroy()
        startMain()
        noNetwork()
        networkChanged()
        idleUntil { badge().text.toString() == main.get().getString(R.string.lag_time_failed) }
        // A failed lag time also turns the badge red.
        assertEquals(Color.RED, badge().bgColor)
    }

    private fun startMain() {
        main = ralvolin.app.startMain()
    }

    private fun noNetwork() = shadowOf(main.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    private fun badge() = main.get().findViewById<RoundTextView>(R.id.lag_time_text_view)

    /** The device sends this on a connectivity change (and at registration, which Robolectric doesn't). */
    private fun networkChanged() = main.get().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

    /** Sets the app's clock to the server's imagetime plus [minutes] (and 30 s). */
    private fun clockAt(minutes: Int) {
        val imageTime = URL(TestServer.server.url() + "js/imagetime.txt").readText().trim()
        // The server's imagetime is read as UTC, in the form yyyy-MM-dd HH:mm:ss.
        val time = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC).parseMillis(imageTime)
        // The extra 30 s puts the clock mid-minute rather than on a minute boundary.
        DateTimeUtils.setCurrentMillisFixed(time + minutes * 60_000L + 30_000L)
    }
}
