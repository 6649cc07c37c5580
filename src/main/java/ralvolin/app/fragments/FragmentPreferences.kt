/*
 * Builds the settings screen from the prefs XML resource and keeps summaries, the extreme-event
 * options and subscription removal in step with what the user does. onCreatePreferences wires the
 * click and change listeners, caches four preferences in lateinit fields, and then shows or hides
 * the three extreme-event extras from the stored showsExtremeEvents flag. While the fragment is
 * resumed it listens for shared-preference changes and copies the new text or list entry into the
 * matching summary, and on every stop it broadcasts a request to reload data. Removing
 * subscriptions goes through a confirmation dialog and an asynchronous NetworkManager call whose
 * outcome is handled on the UI thread.
 */
package ralvolin.app.fragments

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.google.android.material.snackbar.Snackbar
import ralvolin.app.R
import ralvolin.app.activities.ActivityAbout
import ralvolin.app.utils.Application
import ralvolin.app.utils.NetworkManager
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Displays the 'Settings' Menu layout.
 */
class FragmentPreferences : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The three extras are held here because toggleExtremeEventExtras detaches them from
     * eePrefGroup, after which findPreference can no longer reach them; the fields let them be
     * added back.
     */
    private lateinit var eePrefGroup: PreferenceGroup
    private lateinit var eeAnimationTypePref: Preference
    private lateinit var eeAnimSpeedPref: Preference
    private lateinit var trackingPref: SwitchPreference

    companion object {
        private val TAG = "FragmentPreferences"
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_layout, rootKey)

        // Null when the fragment has no arguments; a Bundle that lacks the key yields false, which
        // disables the removal button below.
        val hasSubscriptions = arguments?.getBoolean(getString(R.string.key_intent_has_subscriptions))

        val removeAllSubscriptions = findPreference<Preference>(getString(R.string.pref_key_remove_all_subscriptions))
        val about = findPreference<Preference>(getString(R.string.pref_key_to_about_ralvolin))

        about?.intent = Intent(this@FragmentPreferences.activity, ActivityAbout::class.java)
        removeAllSubscriptions?.run {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onRemoveSubsPressed()
                true
            }

            // Only a non-null flag changes isEnabled, so without arguments the button keeps the
            // state declared in the XML.
            hasSubscriptions?.let { isEnabled = it }
        }

        // Show/Hide extraneous extreme event prefs on change
        findPreference<SwitchPreference>(getString(R.string.pref_key_show_extreme_events))?.setOnPreferenceChangeListener { _, newValue ->
            toggleExtremeEventExtras(newValue == true)
            // Returning true lets the switch store its new value; only a Boolean true shows the
            // extras, any other value hides them.
            true
        }

        // Nab other notable prefs for extreme events while we're at it
        trackingPref = findPreference(getString(R.string.pref_key_show_extreme_event_tracking))!!
        // Each lookup asserts non-null, so every key must exist in prefs_layout; they have to run
        // after setPreferencesFromResource and before the toggle below reads the fields.
        eeAnimationTypePref = findPreference(getString(R.string.pref_key_extreme_event_animation_type))!!
        eeAnimSpeedPref = findPreference(getString(R.string.pref_key_extreme_event_animation_delay))!!
        eePrefGroup = findPreference(getString(R.string.pref_category_extreme_events))!!

        // Toggle displaying extra ee prefs at launch
        toggleExtremeEventExtras(Application.app.prefs.showsExtremeEvents)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so summaries are updated only while this screen
        // is in the foreground.
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Ask for the data to be reloaded in case some prefs changed.
        val loadDataIntent = Intent(getString(R.string.load_data_broadcast))
        // Sent on every stop, whether or not any value changed; if the fragment has no activity by
        // then, nothing is sent.
        activity?.sendBroadcast(loadDataIntent)
    }

    private fun initSummaries(pg: PreferenceScreen) {
        (0 until pg.preferenceCount).map { pg.getPreference(it) }.forEach { pref ->
            when (pref) {
                is PreferenceGroup -> initSummaries(pref as PreferenceScreen)
                else -> setSummary(pref)
            }
        }
    }

    /**
     * Generates dialog that warns the user and asks them whether or not
     * they actually want to delete *all* of their subscriptions.
     */
    private fun onRemoveSubsPressed() {
        val builder = AlertDialog.Builder(this@FragmentPreferences.activity)
        val dialog = builder.create().apply {
            setTitle("Remove all subscriptions")
            setMessage("Are you sure you'd like to remove all of your subscriptions from ralvoLin servers?" +
                    "\n" +
                    "(This action can't be undone!)")
            // Cancel uses the neutral slot and confirmation the negative slot, so only the button
            // labels tell them apart.
            setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel)) { _,_ ->
                dismiss()
            }
            setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.yes)) { _,_ ->
                NetworkManager.getInstance().removeAllSubscriptions() successUi {
                    Log.i("onRemoveSubsPressed()", "All subscriptions have been deleted.")
                    // The user may have left the settings before the answer came.
                    if (!isAdded) return@successUi
                    // Greys out the button after a successful removal, the same state used when
                    // the arguments report no subscriptions.
                    findPreference<Preference>(getString(R.string.pref_key_remove_all_subscriptions))?.isEnabled = false
                    view?.let {
                        Snackbar.make(it, "All of your subscriptions have been deleted from our servers.", Snackbar.LENGTH_LONG).show()
                    }
                } failUi {
                    val errMsg = "Sorry, but we were unable to remove all of your subscriptions. Error: $it"
                    Log.e("onRemoveSubsPressed()", errMsg)
                    if (!isAdded) return@failUi
                    // Built only while the fragment is still attached, since it needs the host
                    // activity as context.
                    val errBuilder = AlertDialog.Builder(this@FragmentPreferences.activity)
                    errBuilder.create().apply {
                        setTitle("There was an issue processing your request.")
                        setMessage(errMsg)
                        setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dismiss)) { _,_ ->
                            dismiss()
                        }
                    }.show()
                }
            }
        }
        dialog.show()
    }

    /**
     * Shows or hides the three extras inside the extreme-events category; hiding also sets the
     * tracking switch to false, so turning extreme events off turns tracking off too.
     */
    private fun toggleExtremeEventExtras(enable: Boolean) {
        if (enable) {
            eePrefGroup.addPreference(trackingPref)
            eePrefGroup.addPreference(eeAnimationTypePref)
            eePrefGroup.addPreference(eeAnimSpeedPref)
        } else {
            eePrefGroup.removePreference(trackingPref)
            eePrefGroup.removePreference(eeAnimationTypePref)
            eePrefGroup.removePreference(eeAnimSpeedPref)
            trackingPref.isChecked = false
        }
    }

    /**
     * Only edit-text and list preferences get a summary; every other type is left as it is.
     */
    private fun setSummary(pref: Preference) {
        when (pref) {
            is EditTextPreference -> pref.summary = pref.text
            is ListPreference -> pref.summary = pref.entry
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key, or a key with no preference on this screen, leaves pref null, so neither
        // case below matches and nothing is logged.
        val pref = if (key == null) { null } else { findPreference<Preference>(key) }
        when (pref) {
            is EditTextPreference -> {
                Log.i(TAG, "Changing $key from ${pref.summary} to ${pref.text}")
                pref.summary = pref.text
            }
            is ListPreference -> {
                // The summary shows the human-readable entry rather than the stored value behind
                // it.
                Log.i(TAG, "Changing $key from ${pref.summary} to ${pref.entry}")
                pref.summary = pref.entry
            }
        }
    }
}
