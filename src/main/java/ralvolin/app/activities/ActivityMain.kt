/*
 * Runs the main screen: a map fragment, a sliding panel below it, and buttons for location,
 * reporting and settings. onCreate sets the map's loading listener first, because once the map has
 * loaded it enables the location dot and selects any subscription named by the launching intent.
 * Subscription notifications arrive through a local broadcast and connectivity changes through a
 * system receiver, and onDestroy unregisters both. A report goes through one or two dialogs, then
 * a location lookup, an address lookup and the submission, chained as promises whose outcomes show
 * as snackbars.
 */
package ralvolin.app.activities

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.ViewTreeObserver
import android.widget.Button
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.snackbar.Snackbar
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState

import ralvolin.app.R
import ralvolin.app.fragments.FragmentMap
import ralvolin.app.fragments.FragmentPanel
import ralvolin.app.fragments.FragmentSubscriptionEdit
import ralvolin.app.fragments.FragmentSubscriptionInfo
import ralvolin.app.model.Report
import ralvolin.app.model.Subscription
import ralvolin.app.utils.NetworkChangeReceiver
import ralvolin.app.utils.NetworkManager

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import org.joda.time.DateTime

class ActivityMain : AppCompatActivity() {

    /**
     * Both are set in onCreate, and other classes reach the map and panel through them, so any
     * read before onCreate throws.
     */
    lateinit var fragmentMap: FragmentMap
    lateinit var fragmentPanel: FragmentPanel
    private lateinit var slidingLayout: SlidingUpPanelLayout
    private val networkChangeReceiver = NetworkChangeReceiver()
    private val subNotificationReceiver = object : BroadcastReceiver() {
        // A notification broadcast carries the same request_id extra as a launch intent, so both
        // paths share selectSubscriptionFrom.
        override fun onReceive(context: Context, intent: Intent) = selectSubscriptionFrom(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragments get their map objects, event and activity through newInstance, so the
        // system can't rebuild them after a rotation or a restore: the screen starts afresh.
        super.onCreate(null)
        setContentView(R.layout.activity_main)
        slidingLayout = findViewById(R.id.sliding_layout)

        // The map hands itself over later, so the listener must be in place now.
        fragmentMap = fragmentManager.findFragmentById(R.id.mapFragment) as FragmentMap
        fragmentMap.finishedLoadingListener = object : FragmentMap.FinishedLoadingListener {
            override fun onFinishedLoading() {
                // The launch intent is read only here, after loading, because the selection needs
                // the map's markers. Enabling the dot goes through the dispatcher's permission
                // check.
                ActivityMainPermissionsDispatcher.enableUserLocationDotWithCheck(this@ActivityMain)
                selectSubscriptionFrom(intent)
            }
        }

        fragmentPanel = FragmentPanel.newInstance(this)
        fragmentManager.beginTransaction().replace(R.id.panel_container, fragmentPanel).commit()

        findViewById<Button>(R.id.my_location_button).setOnClickListener {
            ActivityMainPermissionsDispatcher.onMyLocationButtonClickedWithCheck(this)
        }
        findViewById<Button>(R.id.report_button).setOnClickListener {
            ActivityMainPermissionsDispatcher.onReportClickedWithCheck(this)
        }
        findViewById<Button>(R.id.settings_button).setOnClickListener {
            // Tells the settings screen whether the map currently shows any subscription markers.
            startActivity(Intent(this, ActivitySettings::class.java)
                    .putExtra(getString(R.string.key_intent_has_subscriptions), fragmentMap.hasSubMarkers))
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(subNotificationReceiver,
                IntentFilter(getString(R.string.sub_notification_broadcast)))
        registerReceiver(networkChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subNotificationReceiver)
        unregisterReceiver(networkChangeReceiver)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the grant results on to the dispatcher that made the WithCheck requests.
        ActivityMainPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    /**
     * The panel is expanded while a panel fragment (timeline or extreme event) is on the back stack.
     * The subscription dialogs also go on the back stack, so the count alone can't tell.
     */
    fun initSlidePanel() {
        // The panel starts collapsed. The listener then recomputes the state on every back-stack
        // change rather than counting pushes and pops.
        slidingLayout.panelState = PanelState.COLLAPSED
        fragmentManager.addOnBackStackChangedListener {
            // Comparing isAdded with true treats a missing fragment (null) as no panel fragment.
            val hasPanelFragment = fragmentManager.findFragmentById(R.id.panel_slide_view)?.isAdded == true
            slidingLayout.panelState = if (hasPanelFragment) PanelState.EXPANDED else PanelState.COLLAPSED
        }
    }

    fun initPanelHeight() {
        val legend = fragmentPanel.panelLegendLayout
        legend.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Early layout passes can report a height of 0. The listener stays attached until
                // a real height arrives, then removes itself so that later layouts don't reset the
                // panel height.
                if (legend.height == 0) return
                legend.viewTreeObserver.removeOnGlobalLayoutListener(this)
                slidingLayout.panelHeight = legend.height
            }
        })
    }

    /**
     * runOnUiThread lets promise callbacks on worker threads call this; on the UI thread it runs
     * at once.
     */
    fun showSnackbar(message: String) = runOnUiThread {
        Snackbar.make(slidingLayout, message, Snackbar.LENGTH_LONG).show()
    }

    fun showSnackbar(@StringRes resId: Int) = showSnackbar(getString(resId))

    fun inspectCoordinate(latLng: LatLng) = fragmentPanel.showTimeline(this, latLng)

    /**
     * Gives the most accurate last known location of the enabled providers, or null.
     */
    fun getUserLatLng(callback: (LatLng?) -> Unit) {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = try {
            // getProviders(true) lists only enabled providers, providers with no last fix drop
            // out, and the smallest accuracy radius wins: gps at 12 m and network at 40 m picks
            // gps. If there are no fixes at all, the result is null.
            locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }
                    .minByOrNull { it.accuracy }
        } catch (e: SecurityException) {
            // Without location permission the lookup throws; the callback still runs, with null.
            Log.w(TAG, "getUserLatLng():\tNo permission to read the location.", e)
            null
        }
        // The callback runs once, synchronously, on the calling thread.
        callback(location?.let { LatLng(it.latitude, it.longitude) })
    }

    fun showSubscriptionInfo(subscription: Subscription, marker: Marker) {
        // The radius circle is drawn on the map for the info dialog, which also gets the marker.
        val info = FragmentSubscriptionInfo.newInstance(this, subscription,
                fragmentMap.createRadiusCircle(subscription.position), marker)
        // On the back stack: its edit button pops it.
        info.show(fragmentManager.beginTransaction().addToBackStack(null), "fragment_subscription_info")
    }

    fun presentSubFragment(fragment: FragmentSubscriptionEdit) {
        fragment.show(fragmentManager.beginTransaction().addToBackStack(null), "fragment_subscription_edit")
    }

    fun loadSubscriptions() {
        // There is no failure handler, so a failed download leaves the existing markers as they
        // were.
        NetworkManager.getInstance().downloadSubscriptions().success { fragmentMap.replaceSubscriptionMarkers(it) }
    }

    fun onMyLocationButtonClicked() = fragmentMap.focusOnUserLocation()

    fun enableUserLocationDot() = fragmentMap.enableUserLocationDot()

    fun onReportClicked() {
        AlertDialog.Builder(this).setTitle(R.string.report_weather_title)
                .setItems(R.array.report_weather_choices) { _, which ->
                    val weather = Report.Weather.values()[which]
                    // Reporting no weather skips the severity dialog.
                    if (weather == Report.Weather.NONE) {
                        submitReport(weather, Report.Severity.NONE)
                    } else {
                        AlertDialog.Builder(this).setTitle(R.string.report_severity_title)
                                .setItems(R.array.report_severity_choices) { _, i ->
                                    submitReport(weather, Report.Severity.values()[i + 1])
                                }.show()
                    }
                }.show()
    }

    private fun submitReport(weather: Report.Weather, severity: Report.Severity) = getUserLatLng { latLng ->
        if (latLng == null) {
            // Without a location nothing is sent, and the address lookup is never made.
            showSnackbar("Sorry, but your report couldn't be sent because your location couldn't be found.")
            return@getUserLatLng
        }
        // The address must be found before anything is submitted, and each stage that fails shows
        // its own message. The report is stamped with the time the address arrives, not the time
        // of the tap.
        NetworkManager.getInstance().getAddressFrom(latLng, this) successUi { address ->
            NetworkManager.getInstance().submitReport(Report(weather, severity, DateTime(), latLng, address)) successUi {
                showSnackbar("Your report has been submitted.")
                // Reloading the report markers makes the new report appear on the map.
                fragmentMap.loadReportMarkers()
            } failUi {
                showSnackbar("Sorry, but your report couldn't be submitted.")
            }
        } failUi {
            showSnackbar("Sorry, but your report couldn't be sent because your address couldn't be found.")
        }
    }

    /**
     * Selects the subscription named by the intent's request_id extra, if any. The markers are
     * replaced first (synchronously, on the UI thread) so the selection can find them.
     */
    private fun selectSubscriptionFrom(intent: Intent) {
        // A missing extra reads as -1 and stops here, as it does for a plain launch.
        val id = intent.getIntExtra(getString(R.string.request_id_key), -1)
        if (id == -1) return
        // If the download fails, nothing is selected and no message is shown.
        NetworkManager.getInstance().downloadSubscriptions() successUi {
            fragmentMap.replaceSubscriptionMarkers(it)
            fragmentMap.selectSubscriptionMatching(id)
        }
    }

    companion object {
        const val TAG = "ActivityMain"
    }
}
