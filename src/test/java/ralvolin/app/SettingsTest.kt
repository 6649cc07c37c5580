/*
 * Robolectric tests of the settings screen. One checks that a units and terrain change made there
 * is followed by the map on return; another that switching extreme events off removes the
 * preferences that depend on it; another that the about entry opens the about screen. startMain
 * goes through the splash to ActivityMain and waits for its map. prefsOf finds the
 * FragmentPreferences in the settings activity's content view, pref looks a preference up by its
 * string-resource key, and choose clicks a list preference, then the dialog row whose value
 * matches the given text.
 */
package ralvolin.app

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.google.android.gms.maps.GoogleMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ralvolin.app.activities.ActivityAbout
import ralvolin.app.activities.ActivityMain
import ralvolin.app.activities.ActivitySettings
import ralvolin.app.activities.ActivitySplash
import ralvolin.app.fragments.FragmentPreferences
import ralvolin.app.utils.Application

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun unitsAndTerrainChangedInSettingsAreFollowedByTheMap() {
        val main = startMain()
        val map = main.get().map()!!
        // Waits for the map's terrain at start, so the later switch to satellite is a change.
        idleUntil { map.mapType == GoogleMap.MAP_TYPE_HYBRID }

        main.get().findViewById<Button>(R.id.settings_button).performClick()
        // The intent the settings button started, used to build the settings activity.
        val intent = shadowOf(main.get()).nextStartedActivity
        // The map activity is paused and stopped as if the settings screen covered it.
        main.pause().stop()
        val settings = Robolectric.buildActivity(ActivitySettings::class.java, intent).setup()
        val prefs = prefsOf(settings)
        // The remove-all-subscriptions entry is enabled exactly when the map has subscription
        // markers.
        assertEquals(main.get().fragmentMap.hasSubMarkers, prefs.pref<Preference>(R.string.pref_key_remove_all_subscriptions).isEnabled)
        // choose passes its text to findIndexOfValue, so "Metric" and "Satellite" must be the list
        // values.
        choose(prefs.pref(R.string.pref_key_distance_measurement_units), "Metric")
        choose(prefs.pref(R.string.pref_key_terrain_type), "Satellite")

        // Back to the map.
        settings.pause()
        // Pausing settings, then restarting and resuming the map, then stopping settings mimics
        // going back.
        main.restart().resume()
        settings.stop().destroy()
        idleUntil { map.mapType == GoogleMap.MAP_TYPE_SATELLITE }
        val legend = (1..13).map { main.get().findViewById<TextView>(main.get().resources.getIdentifier("legendTextView$it", "id", main.get().packageName)).text.toString() }
        // The legend now shows metric labels, unlike the imperial ones StartTest expects after
        // launch.
        assertEquals(listOf("1", "3", "5", "10", "15", "25", "35", "50", "100", "150", "300", "500", "\u2265600"), legend)
        // Destroys the map activity so it doesn't go on receiving work in later tests.
        main.pause().stop().destroy()
    }

    @Test
    fun switchingExtremeEventsOffHidesTheExtrasAndClearsTracking() {
        val settings = Robolectric.buildActivity(ActivitySettings::class.java).setup()
        val prefs = prefsOf(settings)
        // Tracking is turned on first, so its reset by the next switch can be observed.
        prefs.pref<SwitchPreference>(R.string.pref_key_show_extreme_event_tracking).performClick()
        assertEquals(true, Application.app.prefs.showsExtremeEventTracking)

        prefs.pref<SwitchPreference>(R.string.pref_key_show_extreme_events).performClick()
        assertFalse(Application.app.prefs.showsExtremeEvents)
        assertFalse(Application.app.prefs.showsExtremeEventTracking)
        // The dependent preferences are gone from the current screen.
        assertExtrasHidden(prefs)
        // A settings screen opened later keeps them hidden.
        assertExtrasHidden(prefsOf(Robolectric.buildActivity(ActivitySettings::class.java).setup()))
    }

    @Test
    fun aboutOpens() {
        val prefs = prefsOf(Robolectric.buildActivity(ActivitySettings::class.java).setup())
        prefs.pref<Preference>(R.string.pref_key_to_about_ralvolin).performClick()
        // The application shadow records the activity the preference started.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ActivityAbout::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(ActivityAbout::class.java, intent).setup().get()
        // The about screen shows the app's version text.
        assertEquals("Version 2.4.9", about.findViewById<TextView>(R.id.about_version_text).text.toString())
    }

    private fun startMain(): ActivityController<ActivityMain> {
        TestServer.server
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        val main = Robolectric.buildActivity(ActivityMain::class.java, shadowOf(splash).nextStartedActivity).setup()
        idleUntil { main.get().map() != null }
        return main
    }

    private fun prefsOf(settings: ActivityController<ActivitySettings>) =
            settings.get().supportFragmentManager.findFragmentById(android.R.id.content) as FragmentPreferences

    /**
     * The !! fails the test if no preference has that key.
     */
    private fun <T : Preference> FragmentPreferences.pref(key: Int): T = findPreference<T>(getString(key))!!

    private fun assertExtrasHidden(prefs: FragmentPreferences) {
        // Each of the three dependent preferences must be absent.
        for (key in listOf(R.string.pref_key_show_extreme_event_tracking, R.string.pref_key_extreme_event_animation_type,
                R.string.pref_key_extreme_event_animation_delay)) assertNull(prefs.findPreference(prefs.getString(key)))
    }

    /** Taps the list setting and the entry in its dialog. */
    private fun choose(pref: ListPreference, entry: String) {
        pref.performClick()
        // Runs the looper so the list dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks the row at the index of the wanted value, as a tap on that entry would.
        dialog.listView.performItemClick(null, pref.findIndexOfValue(entry), 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(entry, pref.value)
    }
}
