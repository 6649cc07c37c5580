/*
 * Provides the shared dialog base for subscription screens. It holds the map marker, radius
 * circle, host activity and subscription, which subclasses fill in before the dialog is shown, and
 * it sets the dialog's appearance. onCreate picks unit labels from the distance preference and
 * applies a title-less theme. onCreateDialog then strips the title and places the window without
 * dimming what lies behind it.
 */
package ralvolin.app.fragments

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.View
import android.view.Window
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker
import ralvolin.app.R
import ralvolin.app.activities.ActivityMain
import ralvolin.app.model.Subscription
import ralvolin.app.utils.Application
import ralvolin.app.utils.PrefEnums

open class FragmentSubscription : DialogFragment() {

    /**
     * These lateinit fields must be assigned before a subclass reads them; reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var marker: Marker
    internal lateinit var radiusCircle: Circle
    protected lateinit var rootView: View
    internal lateinit var activityMain: ActivityMain
    internal var subscription: Subscription? = null
    private lateinit var smallUnits: String
    private lateinit var largeUnits: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // METRIC selects the metric labels; any other preference value falls through to the
        // imperial ones.
        smallUnits = when (Application.app.prefs.distanceMeasurementUnits) {
            PrefEnums.DistanceUnitsPref.METRIC -> getString(R.string.millimeters_short)
            else -> getString(R.string.inches_short)
        }
        largeUnits = when (Application.app.prefs.distanceMeasurementUnits) {
            PrefEnums.DistanceUnitsPref.METRIC -> getString(R.string.kilometers_short)
            else -> getString(R.string.miles_short)
        }

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window!!
        window.requestFeature(Window.FEATURE_NO_TITLE)

        val attributes = window.attributes
        // A dim amount of 0 leaves whatever sits behind the dialog, such as the map, undimmed.
        attributes.dimAmount = 0f
        // Offsets the window 300 pixels vertically from its gravity position.
        attributes.y = 300
        window.attributes = attributes

        return dialog
    }

}
