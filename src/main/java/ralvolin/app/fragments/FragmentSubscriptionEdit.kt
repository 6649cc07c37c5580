/*
 * Shows a dialog fragment for creating or editing a rain-alert subscription at a map marker, with
 * the coverage circle drawn around it. onCreateView fills four dropdowns and two +/- steppers,
 * from the given subscription if there is one and from defaults otherwise. The radius stepper
 * resizes the map circle as it changes, and the unit dropdowns write the chosen units into the
 * shared Prefs. The confirm and cancel buttons call NetworkManager asynchronously, set exitState
 * and dismiss the dialog. onDestroyView then reads exitState to decide whether to reload
 * subscriptions and whether to remove or restore the marker, and it always removes the circle.
 */
package ralvolin.app.fragments

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker
import com.weiwangcn.betterspinner.library.BetterSpinner
import ralvolin.app.R
import ralvolin.app.activities.ActivityMain
import ralvolin.app.defaultNotificationRadius
import ralvolin.app.defaultNotificationThresholdImperial
import ralvolin.app.defaultNotificationThresholdMetric
import ralvolin.app.maxAlertRadius
import ralvolin.app.minAlertRadius
import ralvolin.app.model.Subscription
import ralvolin.app.radiusStepValue
import ralvolin.app.rainThresholdMaxImperial
import ralvolin.app.rainThresholdMaxMetric
import ralvolin.app.rainThresholdMin
import ralvolin.app.thresholdStepValueImperialHigh
import ralvolin.app.thresholdStepValueImperialLow
import ralvolin.app.thresholdStepperThreshold
import ralvolin.app.utils.Application
import ralvolin.app.utils.NetworkManager
import ralvolin.app.utils.PrefEnums
import ralvolin.app.utils.Prefs

class FragmentSubscriptionEdit : FragmentSubscription() {

    companion object {

        val TAG: String = FragmentSubscriptionEdit::class.java.simpleName

        /**
         * Sets the host activity, circle and marker directly on the new fragment, so they must be
         * passed here before onCreateView runs. A null subscription opens the form in create mode,
         * and a non-null one opens it in edit mode.
         */
        fun newInstance(activityMain: ActivityMain, circle: Circle, marker: Marker, subscription: Subscription? = null)
                : FragmentSubscriptionEdit {
            val fragment = FragmentSubscriptionEdit()
            fragment.activityMain = activityMain
            fragment.radiusCircle = circle
            fragment.marker = marker
            fragment.subscription = subscription
            return fragment
        }
    }

    /**
     * Records how the dialog was left, so that onDestroyView can clean up the marker and the
     * subscription list to match.
     */
    enum class ExitState {
        SUBSCRIBED, EDITED_SUBSCRIPTION, CANCEL_PRESSED, DID_NOT_EDIT
    }

    /**
     * Set in onCreateView and changed only in network callbacks, so any exit without a successful
     * call keeps the starting value.
     */
    private lateinit var exitState: ExitState
    val prefs: Prefs = Application.app.prefs
    /**
     * Starts at the fine imperial step. It switches to the coarse step when an imperial threshold
     * rises past thresholdStepperThreshold and back when it falls below it. It is used in both
     * unit modes.
     */
    private var thresholdStepValue = thresholdStepValueImperialLow
    /**
     * Delay in milliseconds between repeated steps while a +/- button is held down.
     */
    var longPressDelayInterval = 200L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.fragment_subscription_edit, container, false)
        rootView = fragmentView

        initDropdowns()
        initRadiusStepper()
        initThresholdStepper()

        // In edit mode the left button unsubscribes instead of just closing, and leaving without
        // changes counts as DID_NOT_EDIT so the existing marker is kept.
        val isEditView = subscription != null
        fragmentView.findViewById<Button>(R.id.cancelButton).text = if (isEditView) "Unsubscribe" else "Cancel"
        fragmentView.findViewById<Button>(R.id.confirmButton).text = if (isEditView) "Save Changes" else "Subscribe"
        exitState = if (isEditView) ExitState.DID_NOT_EDIT else ExitState.CANCEL_PRESSED

        fragmentView.findViewById<Button>(R.id.cancelButton).setOnClickListener { onCancelButtonClicked() }
        fragmentView.findViewById<Button>(R.id.confirmButton).setOnClickListener { onSubscribeButtonClicked() }

        return fragmentView
    }

    /**
     * Runs after every exit path, because each path ends in dismiss(). A successful subscribe or
     * edit reloads the list and removes this temporary marker. A cancel, or an edit that left the
     * old subscription removed, also removes the marker. DID_NOT_EDIT makes the marker fully
     * opaque again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        when (exitState) {
            ExitState.SUBSCRIBED, ExitState.EDITED_SUBSCRIPTION -> {
                activityMain.loadSubscriptions()
                marker.remove()
            }
            ExitState.CANCEL_PRESSED -> {
                marker.remove()
            }
            ExitState.DID_NOT_EDIT -> {
                marker.alpha = 1f
            }
        }
        radiusCircle.remove()
    }

    /**
     * Initialize the +/- stepper associated with this subscription's coverage radius.
     */
    private fun initRadiusStepper() {
        // Handler() with no argument posts to the looper of the calling thread, so the repeated
        // steps run on the UI thread together with the view updates.
        val repeatedHandler = Handler()
        // Performs one step, then reposts itself, so holding the button keeps stepping every
        // longPressDelayInterval ms until the runnable is removed.
        val decAction = object : Runnable {
            override fun run() {
                decrementRadius()
                repeatedHandler.postDelayed(this, longPressDelayInterval)
            }
        }

        rootView.findViewById<ImageButton>(R.id.radius_button_minus)
                .setOnTouchListener { v, event ->
                    when (event.action) {
                        // Posting at once makes a single tap count as exactly one step, because
                        // ACTION_UP arrives before the delayed repost runs.
                        MotionEvent.ACTION_DOWN -> repeatedHandler.post(decAction)
                        // A release or a cancelled gesture (also sent when the dialog closes
                        // while held) stops the repeat.
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> repeatedHandler.removeCallbacks(decAction)
                    }
                    // Returning true consumes the gesture, so the button never receives a normal
                    // click. The stepping is driven only by these touch events.
                    true
                }

        val incAction = object : Runnable {
            override fun run() {
                incrementRadius()
                repeatedHandler.postDelayed(this, longPressDelayInterval)
            }
        }

        rootView.findViewById<ImageButton>(R.id.radius_button_plus)
                .setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> repeatedHandler.post(incAction)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> repeatedHandler.removeCallbacks(incAction)
                    }
                    true
                }

        // In edit mode the stored radius is used, otherwise the app default. The value is kept as
        // text in the TextView, which the steppers and the submit code read back.
        var defaultRadius: Int = subscription?.radius ?: defaultNotificationRadius
        rootView.findViewById<TextView>(R.id.radius_value_textview).text = defaultRadius.toString()

        // Greys out the button on the side where the starting value is near a limit. Greying
        // changes only the tint, so the button still responds to touch.
        when {
            defaultRadius >= maxAlertRadius - 1 -> {
                val radiusButtonPlus = rootView.findViewById<ImageButton>(R.id.radius_button_plus)
                toggleButton(radiusButtonPlus, false)
            }
            defaultRadius <= minAlertRadius + 1 -> {
                val radiusButtonMinus = rootView.findViewById<ImageButton>(R.id.radius_button_minus)
                toggleButton(radiusButtonMinus, false)
            }
            else -> {
            }
        }

        // Sizes the map circle to the starting value, using the radius units that initDropdowns
        // has already settled.
        onRadiusValueChanged(defaultRadius)

    }

    /**
     * Initialize the +/- stepper associated with this subscription's threshold of significance.
     */
    private fun initThresholdStepper() {
        // Reads the threshold units after initThresholdUnitsDropdown may have overwritten them
        // with the subscription's units, which is why initDropdowns runs first in onCreateView.
        val prefs = Application.app.prefs
        val thresholdUnits = prefs.thresholdUnits

        val repeatedHandler = Handler()
        val decAction = object : Runnable {
            override fun run() {
                decrementThreshold()
                repeatedHandler.postDelayed(this, longPressDelayInterval)
            }
        }

        rootView.findViewById<ImageButton>(R.id.threshold_button_minus)
                .setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> repeatedHandler.post(decAction)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> repeatedHandler.removeCallbacks(decAction)
                    }
                    true
                }

        val incAction = object : Runnable {
            override fun run() {
                incrementThreshold()
                repeatedHandler.postDelayed(this, longPressDelayInterval)
            }
        }

        rootView.findViewById<ImageButton>(R.id.threshold_button_plus)
                .setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> repeatedHandler.post(incAction)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> repeatedHandler.removeCallbacks(incAction)
                    }
                    true
                }

        // The default value depends on the units, and a stored subscription threshold takes
        // priority over both defaults.
        val defaultThreshold = subscription?.threshold ?:
                if (thresholdUnits == PrefEnums.DistanceUnitsThreshold.IMPERIAL)
                    defaultNotificationThresholdImperial
                else
                    defaultNotificationThresholdMetric
        rootView.findViewById<TextView>(R.id.threshold_value_textview).text = defaultThreshold.toString()
        // A stored imperial threshold above the change point steps on the coarse grid at once.
        if (thresholdUnits == PrefEnums.DistanceUnitsThreshold.IMPERIAL && defaultThreshold > thresholdStepperThreshold)
            thresholdStepValue = thresholdStepValueImperialHigh

        // Any unit other than METRIC uses the imperial maximum.
        val maxThreshold = if (thresholdUnits == PrefEnums.DistanceUnitsThreshold.METRIC)
            rainThresholdMaxMetric
        else
            rainThresholdMaxImperial

        when {
            defaultThreshold >= maxThreshold - 1 -> {
                val thresholdButtonPlus = rootView.findViewById<ImageButton>(R.id.threshold_button_plus)
                toggleButton(thresholdButtonPlus, false)
            }
            defaultThreshold <= rainThresholdMin + 1 -> {
                val thresholdButtonMinus = rootView.findViewById<ImageButton>(R.id.threshold_button_minus)
                toggleButton(thresholdButtonMinus, false)
            }
        }
    }

    private fun initDropdowns() {
        initRadiusUnitsDropdown()

        initThresholdUnitsDropdown()

        initAccumulationDropdown()

        initAlertsDropdown()
    }

    /**
     * Initialize the dropdown menu associated with this subscription's radius distance units (km/mi).
     */
    private fun initRadiusUnitsDropdown() {
        // The items are compared against "km" below, so the array's metric entry must read exactly
        // "km", and every other entry is treated as imperial.
        val shortRadUnits = resources.getStringArray(R.array.short_large_measurement_units)
        val radiusDropdown = rootView.findViewById<BetterSpinner>(R.id.alertRadiusUnitSpinner)

        radiusDropdown.setAdapter(ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, shortRadUnits))
        radiusDropdown.setOnItemClickListener { adapterView, _, i, _ ->
            val distanceUnits =

                    if (adapterView.getItemAtPosition(i).toString() == "km")
                        PrefEnums.DistanceUnitsRadius.METRIC
                    else
                        PrefEnums.DistanceUnitsRadius.IMPERIAL

            // Writes to the app-wide Prefs rather than to the subscription. The value reaches the
            // server only when the form is submitted, because submit builds the subscription from
            // prefs.radiusUnits.
            prefs.radiusUnits = distanceUnits

            // The number shown stays the same while the unit changes, so the circle is resized: 5
            // means 5000 m in km and about 8047 m in miles.
            onRadiusValueChanged(rootView.findViewById<TextView>(R.id.radius_value_textview).text.toString().toInt())
        }

        // An edited subscription's unit overrides the stored preference, and that preference stays
        // changed after the dialog closes.
        if (subscription?.radiusunit != null)
            prefs.radiusUnits = subscription?.radiusunit!!

        radiusDropdown.setText(PrefEnums.getSerializedName(prefs.radiusUnits))
    }

    /**
     * Initialize the dropdown menu associated with this subscription's threshold distance units (mm/in).
     */
    private fun initThresholdUnitsDropdown() {
        val shortThresUnits = resources.getStringArray(R.array.short_small_measurement_units)
        val thresholdDropdown = rootView.findViewById<BetterSpinner>(R.id.thresholdUnitSpinner)
        thresholdDropdown.setAdapter(ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, shortThresUnits))
        // Only the preference changes here. The threshold number shown and thresholdStepValue keep
        // their values when the unit is switched.
        thresholdDropdown.setOnItemClickListener { adapterView, _, i, _ ->
            val thresholdUnits =

                    if (adapterView.getItemAtPosition(i).toString() == "mm")
                        PrefEnums.DistanceUnitsThreshold.METRIC
                    else
                        PrefEnums.DistanceUnitsThreshold.IMPERIAL

            prefs.thresholdUnits = thresholdUnits

        }

        if (subscription?.thresholdunit != null)
            prefs.thresholdUnits = subscription?.thresholdunit!!

        thresholdDropdown.setText(PrefEnums.getSerializedName(prefs.thresholdUnits))
    }

    /**
     * Initialize the dropdown menu associated with this subscription's accumulation period in hours.
     */
    private fun initAccumulationDropdown() {
        val accChoices = resources.getStringArray(R.array.acc_hour_choices)
        val accOverSpinner = rootView.findViewById<BetterSpinner>(R.id.accOverSpinner)
        accOverSpinner.setAdapter(ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, accChoices))
        // The text must contain digits, because submit strips everything else and parses the rest.
        // For example, "24 Hours" is read back as 24.
        accOverSpinner.setText(subscription?.let { "${it.hrly} Hours" } ?: "24 Hours")
    }

    /**
     * Initialize the dropdown menu associated with this subscription's daily notification count.
     */
    private fun initAlertsDropdown() {
        val alertsChoices = resources.getStringArray(R.array.alert_choices)
        val alertsSpinner = rootView.findViewById<BetterSpinner>(R.id.alertsSpinner)
        alertsSpinner.setAdapter(ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, alertsChoices))
        // Converts the email interval in hours into alerts per day: freq_email 8 gives "3". Submit
        // reverses this as 24 / 3 = 8.
        alertsSpinner.setText(subscription?.let {
            (24 / it.freq_email).toString()
        } ?: "1")
    }

    private fun onRadiusValueChanged(value: Int) {
        // Converts the shown value to metres, since the map circle's radius is in metres: 1000 per
        // km and 1609.344 per mile.
        val conversionRatio = if (prefs.radiusUnits == PrefEnums.DistanceUnitsRadius.METRIC) 1000.0 else 1609.344
        radiusCircle.radius = value * conversionRatio
    }

    private fun onCancelButtonClicked() {

        // In create mode nothing exists on the server yet, so cancelling only closes the dialog,
        // and the starting CANCEL_PRESSED state removes the marker.
        if (subscription == null) {
            dismiss()
            return
        }

        // exitState changes only on success. If the server call fails, it stays DID_NOT_EDIT, and
        // the marker is kept and made opaque again.
        NetworkManager.getInstance().unsubscribe(subscription!!)
                .success {
                    activityMain.showSnackbar("Your subscription has been removed.")
                    exitState = ExitState.CANCEL_PRESSED
                }
                .fail {
                    activityMain.showSnackbar("Your subscription couldn't be removed from the server.")
                }
                .always {
                    dismiss()
                }
    }

    private fun onSubscribeButtonClicked() {

        // Both steppers keep their values as TextView text, and these parses depend on the text
        // always holding a plain integer.
        val radius = rootView.findViewById<TextView>(R.id.radius_value_textview).text.toString().toInt()
        val threshold = rootView.findViewById<TextView>(R.id.threshold_value_textview).text.toString().toInt()

        // Removes every non-digit before parsing. If nothing parseable is left, the method logs
        // the error, tells the user and returns before restrictInteraction, so the form stays
        // usable.
        val hrs: Int = rootView.findViewById<BetterSpinner>(R.id.accOverSpinner).text.toString().replace(Regex("[^0-9]"), "").toIntOrNull() ?: run {
            Log.e(TAG, "Unable to convert ${rootView.findViewById<BetterSpinner>(R.id.accOverSpinner).text.toString().replace(Regex("[^0-9]"), "")} to an integer.")
            activityMain.showSnackbar("Sorry, but your subscription couldn't be saved.")
            return
        }

        // Disables both buttons before the network calls, so a second tap cannot start another
        // request while one is pending.
        restrictInteraction()

        // Converts alerts per day into an interval in hours, for example "2" becomes 12.
        val freqEmail = 24 / rootView.findViewById<BetterSpinner>(R.id.alertsSpinner).text.toString().toInt()

        if (subscription != null) {

            // An edit is done as unsubscribe then subscribe, reusing the old id, geolocation and
            // position; if the second call fails the old subscription is already gone, and so is
            // its marker.
            NetworkManager.getInstance().unsubscribe(subscription!!)
                    .success {
                        val editedSubscription = Subscription(
                                subscription!!.id,
                                subscription!!.geolocation,
                                subscription!!.position.latitude,
                                subscription!!.position.longitude,
                                threshold,
                                hrs,
                                prefs.thresholdUnits,
                                radius,
                                prefs.radiusUnits,
                                freqEmail
                        )

                        // The edited subscription carries the current unit preferences, which may
                        // have been changed in this dialog.
                        NetworkManager.getInstance().subscribe(editedSubscription)
                                .success {
                                    activityMain.showSnackbar("Your subscription has been edited.")
                                    activityMain.loadSubscriptions()
                                    exitState = ExitState.EDITED_SUBSCRIPTION
                                }
                                .fail {
                                    activityMain.showSnackbar("Sorry, but your subscription couldn't be edited, and the old one was removed.")
                                    // Marking the exit as a cancel makes onDestroyView remove the
                                    // marker, because the old subscription it stood for no longer
                                    // exists.
                                    exitState = ExitState.CANCEL_PRESSED
                                }
                                .always {
                                    dismiss()
                                }
                    }
                    .fail {
                        activityMain.showSnackbar("Sorry, but your subscription couldn't be edited.")
                        // The old subscription is still in place, so exitState stays DID_NOT_EDIT
                        // and the marker is restored.
                        dismiss()
                    }
        } else {
            val coordinate = marker.position
            // Falls back to an empty geolocation if the reverse lookup fails, and the subscription
            // is still created without an address.
            var address = ""

            NetworkManager.getInstance().getAddressFrom(coordinate, activity.applicationContext)
                    .success {
                        address = it
                    }
                    .fail {
                        address = ""
                    }
                    .always {
                        // The id is -1 because the subscription has not been created on the server
                        // yet, and the position comes from the marker.
                        val newSubscription = Subscription(
                                -1,
                                address,
                                coordinate.latitude,
                                coordinate.longitude,
                                threshold,
                                hrs,
                                prefs.thresholdUnits,
                                radius,
                                prefs.radiusUnits,
                                freqEmail
                        )

                        // Success here does not change exitState. CANCEL_PRESSED still removes the
                        // temporary marker, and loadSubscriptions redraws the saved subscriptions.
                        NetworkManager.getInstance().subscribe(newSubscription)
                                .success {
                                    activityMain.loadSubscriptions()
                                    activityMain.showSnackbar("A subscription has been added at this location!")
                                }
                                .fail {
                                    activityMain.showSnackbar("Sorry, but your subscription couldn't be created.")
                                }
                                .always {
                                    dismiss()
                                }
                    }
        }


    }

    fun incrementRadius() {
        // Adds one radiusStepValue to the shown value. A result at or past maxAlertRadius writes
        // the maximum itself and greys the plus button.
        var radius = rootView.findViewById<TextView>(R.id.radius_value_textview).text.toString().toInt() + radiusStepValue
        if (radius < maxAlertRadius) {
            rootView.findViewById<TextView>(R.id.radius_value_textview).text = radius.toString()
            onRadiusValueChanged(radius)
        } else {
            rootView.findViewById<TextView>(R.id.radius_value_textview).text = maxAlertRadius.toString()
            onRadiusValueChanged(maxAlertRadius)
            val radiusButtonPlus = rootView.findViewById<ImageButton>(R.id.radius_button_plus)
            toggleButton(radiusButtonPlus, false)
        }
        // Any step up leaves room to step down, so the minus button gets its active tint back.
        val radiusButtonMinus = rootView.findViewById<ImageButton>(R.id.radius_button_minus)
        toggleButton(radiusButtonMinus, true)
    }

    fun decrementRadius() {
        // The mirror of incrementRadius: a result at or below minAlertRadius is clamped to the
        // minimum, and the minus button is greyed.
        var radius = rootView.findViewById<TextView>(R.id.radius_value_textview).text.toString().toInt() - radiusStepValue
        if (radius > minAlertRadius) {
            rootView.findViewById<TextView>(R.id.radius_value_textview).text = radius.toString()
            onRadiusValueChanged(radius)
        } else {
            rootView.findViewById<TextView>(R.id.radius_value_textview).text = minAlertRadius.toString()
            onRadiusValueChanged(minAlertRadius)
            val radiusButtonMinus = rootView.findViewById<ImageButton>(R.id.radius_button_minus)
            toggleButton(radiusButtonMinus, false)
        }
        val radiusButtonPlus = rootView.findViewById<ImageButton>(R.id.radius_button_plus)
        toggleButton(radiusButtonPlus, true)
    }

    fun incrementThreshold() {
        val prefs = Application.app.prefs
        val thresholdUnits = prefs.thresholdUnits
        val maxThreshold = if (thresholdUnits == PrefEnums.DistanceUnitsThreshold.METRIC)
            rainThresholdMaxMetric
        else
            rainThresholdMaxImperial
        // Computes the candidate with the current step, before checking whether an imperial change
        // point is crossed.
        var threshold = rootView.findViewById<TextView>(R.id.threshold_value_textview).text.toString().toInt() + thresholdStepValue
        /**
         * If the user presses the "+" button while in imperial mode and the following conditions are met:
         * -> The current threshold is less than the threshold where the accumulation increment changes
         * &&
         * -> ... after adding the current threshold value to current accumulation increment, the quantity exceeds the threshold
         */
        if (thresholdUnits == PrefEnums.DistanceUnitsThreshold.IMPERIAL &&
                rootView.findViewById<TextView>(R.id.threshold_value_textview).text.toString().toInt() < thresholdStepperThreshold &&
                thresholdStepperThreshold < threshold) {
            thresholdStepValue = thresholdStepValueImperialHigh
            // Recomputes from the value shown, so the first coarse step starts where the fine
            // steps stopped.
            threshold = rootView.findViewById<TextView>(R.id.threshold_value_textview).text.toString().toInt() + thresholdStepValue
        }
        // A result equal to the maximum is written and greys the plus button. A result past the
        // maximum leaves the shown value unchanged.
        if (threshold < maxThreshold) {
            rootView.findViewById<TextView>(R.id.threshold_value_textview).text = threshold.toString()
        } else if (threshold == maxThreshold) {
            rootView.findViewById<TextView>(R.id.threshold_value_textview).text = threshold.toString()
            val thresholdButtonPlus = rootView.findViewById<ImageButton>(R.id.threshold_button_plus)
            toggleButton(thresholdButtonPlus, false)
        }
        val thresholdButtonMinus = rootView.findViewById<ImageButton>(R.id.threshold_button_minus)
        toggleButton(thresholdButtonMinus, true)
    }

    fun decrementThreshold() {
        val prefs = Application.app.prefs
        val thresholdUnits = prefs.thresholdUnits
        // Computes the candidate with the current step, before checking whether an imperial change
        // point is crossed downward.
        var threshold = rootView.findViewById<TextView>(R.id.threshold_value_textview).text.toString().toInt() - thresholdStepValue

        /**
         * If the user presses the "-" button while in imperial mode and the following conditions are met:
         * -> The current threshold is greater than the threshold where the accumulation increment changes
         * &&
         * -> ... after subtracting the current threshold value from current accumulation increment, the quantity is less than the threshold
         */
        if (thresholdUnits == PrefEnums.DistanceUnitsThreshold.IMPERIAL &&
                rootView.findViewById<TextView>(R.id.threshold_value_textview).text.toString().toInt() > thresholdStepperThreshold &&
                thresholdStepperThreshold > threshold) {
            thresholdStepValue = thresholdStepValueImperialLow
            // Drops back to the fine step and steps down from the value shown.
            threshold = rootView.findViewById<TextView>(R.id.threshold_value_textview).text.toString().toInt() - thresholdStepValue
        }
        // A result equal to rainThresholdMin is written and greys the minus button. A result below
        // the minimum leaves the shown value unchanged.
        if (threshold > rainThresholdMin) {
            rootView.findViewById<TextView>(R.id.threshold_value_textview).text = threshold.toString()
        } else if (threshold == rainThresholdMin) {
            rootView.findViewById<TextView>(R.id.threshold_value_textview).text = threshold.toString()
            val thresholdButtonMinus = rootView.findViewById<ImageButton>(R.id.threshold_button_minus)
            toggleButton(thresholdButtonMinus, false)
        }
        val thresholdButtonPlus = rootView.findViewById<ImageButton>(R.id.threshold_button_plus)
        toggleButton(thresholdButtonPlus, true)
    }

    /**
     * Marks a button as usable or not only by colour: true tints it opaque black and false tints
     * it light grey (200,200,200). The button stays enabled and still receives touches.
     */
    private fun toggleButton(button: ImageButton, state: Boolean) {
        val colorFilter = if (state) 0 else 200
        button.setColorFilter(Color.argb(255, colorFilter, colorFilter, colorFilter))
    }

    private fun restrictInteraction() {
        rootView.isEnabled = false
        // Disabling the root leaves its children enabled, so the two buttons are disabled too.
        rootView.findViewById<Button>(R.id.confirmButton).isEnabled = false
        rootView.findViewById<Button>(R.id.cancelButton).isEnabled = false
        // Shows the progress bar while requests are pending. The dialog is dismissed on every
        // completion path, so nothing here is ever re-enabled.
        rootView.findViewById<ProgressBar>(R.id.subscription_progress).visibility = View.VISIBLE
        rootView.findViewById<ProgressBar>(R.id.subscription_progress).animate()
    }
}
