/*
 * Shows a read-only summary of one subscription in a dialog and hands it off to the edit dialog.
 * The companion factory injects the activity, subscription, map circle and marker. onCreateView
 * then fills the text views from the subscription, sizes the circle, and overwrites the radius and
 * threshold text with values in the user's preferred units. The circle and marker are shared with
 * the map: closing this dialog removes the circle and restores the marker's opacity, unless the
 * edit button was pressed, in which case both pass to FragmentSubscriptionEdit.
 */
package ralvolin.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker
import ralvolin.app.R
import ralvolin.app.activities.ActivityMain
import ralvolin.app.inToMm
import ralvolin.app.miToKm
import ralvolin.app.model.Subscription
import ralvolin.app.utils.Application
import ralvolin.app.utils.PrefEnums
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class FragmentSubscriptionInfo : FragmentSubscription() {

    private var willTransitionToEdit = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_subscription_info, container, false)

        // The notification and triggering-amount cells are shown only when both noticetime and
        // noticeprep are non-null; otherwise both cells are hidden.
        if (subscription!!.noticetime != null) {
            if (subscription!!.noticeprep != null) {
                var noticeTimeStr = subscription!!.noticetime
                // The server timestamp is read as Pacific time up to its seconds (parse ignores the
                // microsecond digits after them); it is then printed in the device's default zone.
                val pacificFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                pacificFormat.timeZone = TimeZone.getTimeZone("America/Los_Angeles")
                // parse throws ParseException if the text does not begin with this pattern.
                val time = pacificFormat.parse(noticeTimeStr!!)
                val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.US)
                val timeFormat = SimpleDateFormat("h:mm:ss a", Locale.US)
                noticeTimeStr =  dateFormat.format(time) + " at " + timeFormat.format(time)
                rootView.findViewById<TextView>(R.id.lastNotificationDateTextview).text = noticeTimeStr
                // Triggering Amount
                rootView.findViewById<TextView>(R.id.triggeringAmountUnitsTextview).text = PrefEnums.getSerializedName(subscription!!.thresholdunit)
                // noticeprep is treated as millimetres: it is shown as-is for METRIC thresholds
                // and otherwise multiplied by the inches-per-millimetre factor, so 25.4 prints as
                // 1.00.
                val triggeringAmount: Float = if (subscription!!.thresholdunit == PrefEnums.DistanceUnitsThreshold.METRIC) subscription!!.noticeprep!! else subscription!!.noticeprep!! * 0.0393701f
                rootView.findViewById<TextView>(R.id.triggeringAmountValueTextview).text = String.format("%.2f", triggeringAmount)
            } else {
                rootView.findViewById<ConstraintLayout>(R.id.notificationCell).visibility = View.GONE
                rootView.findViewById<ConstraintLayout>(R.id.triggeringAmountCell).visibility = View.GONE
            }
        } else {
            rootView.findViewById<ConstraintLayout>(R.id.notificationCell).visibility = View.GONE
            rootView.findViewById<ConstraintLayout>(R.id.triggeringAmountCell).visibility = View.GONE
        }

        // Alert Radius
        rootView.findViewById<TextView>(R.id.alertRadiusValueTextView).text = String.format("%d", subscription!!.radius)
        // The radius unit label and value set here are replaced by convertMeasurements at the end
        // of this method.
        rootView.findViewById<TextView>(R.id.alertRadiusUnitsTextView).text = PrefEnums.getSerializedName(subscription!!.radiusunit)
        // Sizes the shared map circle from the subscription's own radius and unit, independent of
        // the display preference.
        initRadius()
        // Trigger Threshold
        rootView.findViewById<TextView>(R.id.thresholdValTextView).text = String.format("%d", subscription!!.threshold)
        rootView.findViewById<TextView>(R.id.thresholdUnitTextView).text = PrefEnums.getSerializedName(subscription!!.thresholdunit)
        // Accumulations
        rootView.findViewById<TextView>(R.id.accOverValueTextView).text = subscription!!.hrly.toString()
        // Alerts per day
        rootView.findViewById<TextView>(R.id.alertsValueTextview).text = (24 / subscription!!.freq_email).toString()
        // Edit button
        rootView.findViewById<Button>(R.id.editButton).setOnClickListener { onEditButtonTouched() }

        // Runs last so that its converted radius and threshold values overwrite the raw ones set
        // above.
        convertMeasurements()

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // When moving to edit, the circle and marker are left untouched because the edit dialog
        // now uses them.
        if (!willTransitionToEdit) {
            radiusCircle.remove()
            marker.alpha = 1f
        }
    }

    private fun onEditButtonTouched() {
        // Set before popBackStack so that onDestroy, which runs as this dialog is popped, keeps
        // the circle and marker.
        willTransitionToEdit = true
        activity.fragmentManager.popBackStack()
        val transaction = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentById(R.layout.fragment_subscription_edit)
        if (prev != null) {
            transaction.remove(prev)
        }
        // Placing the transaction on the back stack lets the back action dismiss the edit dialog.
        transaction.addToBackStack(null)

        val editFragment =
                FragmentSubscriptionEdit.newInstance(activityMain, radiusCircle, marker, subscription)
        // show commits the transaction and displays the edit dialog.
        editFragment.show(transaction, "fragment_subscription_edit")
    }

    private fun convertMeasurements() {
        // Alerts Radius
        val radiusUnits = Application.app.prefs.radiusUnits
        // The label follows the preference rather than the subscription: METRIC shows km, and
        // anything else shows mi.
        rootView.findViewById<TextView>(R.id.alertRadiusUnitsTextView).text  = if (radiusUnits == PrefEnums.DistanceUnitsRadius.METRIC) "km" else "mi"
        // If the preferred units match the stored ones, the raw radius is shown; otherwise 10 km
        // becomes 10 / miToKm mi, or 10 mi becomes 10 × miToKm km, printed to one decimal place.
        rootView.findViewById<TextView>(R.id.alertRadiusValueTextView).text = when(radiusUnits) {
            subscription!!.radiusunit -> subscription!!.radius.toString()
            PrefEnums.DistanceUnitsRadius.IMPERIAL -> {
                val mi = subscription!!.radius.times(1.0 / miToKm)
                String.format("%.1f", mi)
            }
            else -> {
                val km = subscription!!.radius.times(miToKm)
                String.format("%.1f", km)
            }
        }
        // Trigger Threshold
        val thresholdUnits = Application.app.prefs.thresholdUnits
        rootView.findViewById<TextView>(R.id.thresholdValTextView).text = when (thresholdUnits) {
            // Mirrors the radius case with inToMm and two decimal places: 25 mm shown in inches
            // becomes 25 / inToMm.
            subscription!!.thresholdunit -> subscription!!.threshold.toString()
            PrefEnums.DistanceUnitsThreshold.IMPERIAL -> {
                val inches = subscription!!.threshold.times(1.0 / inToMm)
                String.format("%.2f", inches)
            }
            else -> {
                val millimeters = subscription!!.threshold.times(inToMm)
                String.format("%.2f", millimeters)
            }
        }
    }

    private fun initRadius() {
        // Map circles are sized in metres: a METRIC radius in km is multiplied by 1000, and
        // otherwise miles are multiplied by 1000 × miToKm.
        val multiplier = if (subscription!!.radiusunit == PrefEnums.DistanceUnitsRadius.METRIC) 1000.0 else 1000.0 * miToKm
        val metersRadius = subscription!!.radius.times(multiplier)
        radiusCircle.radius = metersRadius
    }

    companion object {
        /**
         * Use this factory rather than the constructor, because onCreateView, initRadius and
         * onDestroy read the lateinit fields it sets.
         */
        fun newInstance(activityMain: ActivityMain, subscription: Subscription, radiusCircle: Circle, marker: Marker): FragmentSubscriptionInfo {
            val subscriptionInfo = FragmentSubscriptionInfo()
            subscriptionInfo.activityMain = activityMain
            subscriptionInfo.subscription = subscription
            subscriptionInfo.radiusCircle = radiusCircle
            subscriptionInfo.marker = marker
            return subscriptionInfo
        }
    }
}
