/*
 * Exposes the app's default SharedPreferences as typed Kotlin properties. Each getter reads the
 * store on every access, and each setter logs the old and new value before writing through apply.
 * Enum settings are stored as title-case strings made by capsFirst, and read back by uppercasing
 * and turning spaces into underscores. Radius and threshold units fall back to the distance unit
 * system when they have no stored value. setDefaults writes a full set of starting values,
 * including locale-based units, and logPrefs dumps every stored entry.
 */
package ralvolin.app.utils

import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import ralvolin.app.R
import java.util.Locale
import org.jetbrains.anko.ctx
import org.jetbrains.anko.defaultSharedPreferences

/**
 * Every key string is resolved once, at construction, so Application.app must already be
 * initialized before the first instance is created.
 */
class Prefs {


    companion object {
        /**
         * Tag shared by all log lines here except the per-entry lines in logPrefs.
         */
        val TAG = "Prefs"
    }


    /**
     * The context and preference store are captured once and reused by every getter and setter.
     */
    private var ctx = Application.app.ctx
    private var prefs = ctx.defaultSharedPreferences


    // Get string resources via the applications context (not an activity).

    private val keyIsFirstTime = ctx.getString(R.string.pref_key_is_first_time)
    private val keyShowEEs = ctx.getString(R.string.pref_key_show_extreme_events)
    private val keyShowEETracking = ctx.getString(R.string.pref_key_show_extreme_event_tracking)
    private val keyEEAnimationDelay = ctx.getString(R.string.pref_key_extreme_event_animation_delay)
    private val keyEEAnimationType = ctx.getString(R.string.pref_key_extreme_event_animation_type)
    private val keyHoursInPast = ctx.getString(R.string.pref_key_hours_in_past)
    private val keyTemperatureUnits = ctx.getString(R.string.pref_key_temperature_units)
    private val keyDistMeasurementUnits = ctx.getString(R.string.pref_key_distance_measurement_units)
    private val keyRadiusUnits = ctx.getString(R.string.pref_key_radius_units)
    private val keyThresholdUnits = ctx.getString(R.string.pref_key_threshold_units)
    private val keyTerrainType = ctx.getString(R.string.pref_key_terrain_type)
    private val keyLastLagDate = ctx.getString(R.string.pref_key_last_lag_date)
    private val keyHashedSubToken = ctx.getString(R.string.hashed_sub_token)


    // App state info values are stored in shared prefrences ---------------------------

    var isFirstTimeLaunch: Boolean
        get() = prefs.getBoolean(keyIsFirstTime, true)
        set(value) {
            // The message reads the getter before the write, so "from" shows the stored value, or
            // true if nothing is stored yet.
            Log.i(TAG, "Changing $keyIsFirstTime from $isFirstTimeLaunch to $value")
            // apply updates the in-memory store immediately and writes to disk asynchronously, so
            // a read right after this sees the new value.
            prefs.edit().putBoolean(keyIsFirstTime, value).apply()
        }


    // App setting/pref values are stored in shared prefrences. --------------------------------


    var showsExtremeEvents: Boolean
        get() = prefs.getBoolean(keyShowEEs, ctx.resources.getBoolean(R.bool.pref_default_show_extreme_Events))
        set(value) {
            // The interpolated getter runs before the write, so the log shows the previous value
            // or the resource default.
            Log.i(TAG, "Changing $keyShowEEs from ${showsExtremeEvents} to $value")
            prefs.edit().putBoolean(keyShowEEs, value).apply()
        }

    /**
     * When the key is absent, the default comes from a bool resource rather than a literal.
     */
    var showsExtremeEventTracking: Boolean
        get() = prefs.getBoolean(keyShowEETracking, ctx.resources.getBoolean(R.bool.pref_default_show_tracking))
        set(value) {
            Log.i(TAG, "Changing $keyShowEETracking from ${showsExtremeEventTracking} to $value")
            prefs.edit().putBoolean(keyShowEETracking, value).apply()
        }

    /**
     * A missing or empty stored string maps to TIME_LAPSE. Otherwise a value such as "Time Lapse"
     * becomes "TIME LAPSE" and then "TIME_LAPSE" before valueOf. This getter has no try/catch, so
     * an unrecognized string makes valueOf throw.
     */
    var extremeEventAnimationType: PrefEnums.EEAnimationType
        get() {
            var storedValue = prefs.getString(keyEEAnimationType, "")
            if (storedValue == "")
                return PrefEnums.EEAnimationType.TIME_LAPSE
            else
                return PrefEnums.EEAnimationType.valueOf(storedValue!!.toUpperCase().replace(" ", "_"))
        }
        set(value) {
            // Stores the title-case form, for example TIME_LAPSE becomes "Time Lapse", which the
            // getter above maps back to the same constant.
            val newValue = capsFirst(value.name)
            Log.i(TAG, "Changing $keyEEAnimationType from ${extremeEventAnimationType} to $newValue")
            prefs.edit().putString(keyEEAnimationType, newValue).apply()

        }

    /**
     * Same scheme as the animation type: an empty or absent value gives NORMAL, and any other
     * string is uppercased with spaces turned into underscores.
     */
    var extremeEventAnimationDelay: PrefEnums.EEAnimationDelay
        get() {
            var storedValue = prefs.getString(keyEEAnimationDelay, "")
            if (storedValue == "")
                return PrefEnums.EEAnimationDelay.NORMAL
            else
                return PrefEnums.EEAnimationDelay.valueOf(storedValue!!.toUpperCase().replace(" ", "_"))
        }
        set(value) {
            val newValue = capsFirst(value.name)
            Log.i(TAG, "Changing $keyEEAnimationDelay from ${extremeEventAnimationDelay} to $newValue")
            prefs.edit().putString(keyEEAnimationDelay, newValue).apply()

        }

    // The unitsystem used for distance calculations
    var distanceMeasurementUnits: PrefEnums.DistanceUnitsPref
        get() {
            // IMPERIAL is both the fallback and the getString default, so an absent key yields
            // "IMPERIAL", which parses back to itself.
            var value = PrefEnums.DistanceUnitsPref.IMPERIAL
            try {
                var storedValue = prefs.getString(keyDistMeasurementUnits, value.name)
                // Any exception, including an unknown name, is swallowed by the catch below,
                // leaving the IMPERIAL fallback.
                value = PrefEnums.DistanceUnitsPref.valueOf(storedValue!!.toUpperCase().replace(" ", "_"))
            } catch (e: Exception) {
            }
            return value
        }
        set(value) {
            val newValue = capsFirst(value.name)
            Log.i(TAG, "Changing $keyDistMeasurementUnits from ${distanceMeasurementUnits} to $newValue")
            prefs.edit().putString(keyDistMeasurementUnits, newValue).apply()

        }

    var radiusUnits: PrefEnums.DistanceUnitsRadius
        get() {
            // The fallback follows the current distance system, read through Application.app.prefs
            // rather than this instance. With METRIC distance and nothing stored, the result is
            // METRIC.
            var value = if (Application.app.prefs.distanceMeasurementUnits == PrefEnums.DistanceUnitsPref.METRIC)
                            PrefEnums.DistanceUnitsRadius.METRIC
                        else
                            PrefEnums.DistanceUnitsRadius.IMPERIAL
            try {
                var storedValue = prefs.getString(keyRadiusUnits, value.name)
                // A stored value overrides the derived fallback. An unparseable one is ignored,
                // and the fallback stands.
                value = PrefEnums.DistanceUnitsRadius.valueOf(storedValue!!.toUpperCase().replace(" ", "_"))
            } catch (e: Exception) {}
            return value
        }
        set(value) {
            val newValue = capsFirst(value.name)
            Log.i(TAG, "Changing $keyRadiusUnits from ${radiusUnits} to $newValue")
            prefs.edit().putString(keyRadiusUnits, newValue).apply()

        }

    var thresholdUnits: PrefEnums.DistanceUnitsThreshold
        get() {
            // Same derivation as radiusUnits: the fallback follows the distance unit system unless
            // a threshold value has been stored.
            var value = if (Application.app.prefs.distanceMeasurementUnits == PrefEnums.DistanceUnitsPref.METRIC)
                            PrefEnums.DistanceUnitsThreshold.METRIC
                        else
                            PrefEnums.DistanceUnitsThreshold.IMPERIAL
            try {
                var storedValue = prefs.getString(keyThresholdUnits, value.name)
                value = PrefEnums.DistanceUnitsThreshold.valueOf(storedValue!!.toUpperCase().replace(" ", "_"))
            } catch (e: Exception) {
            }
            return value
        }
        set(value) {
            val newValue = capsFirst(value.name)
            Log.i(TAG, "Changing $keyThresholdUnits from ${thresholdUnits} to $newValue")
            prefs.edit().putString(keyThresholdUnits, newValue).apply()

        }

    var temperatureUnits: PrefEnums.Temperature
        get() {
            // FAHRENHEIT is the fallback for an absent or unparseable value. setUnitsForLocale
            // normally overwrites it on first setup.
            var value = PrefEnums.Temperature.FAHRENHEIT
            try {
                var storedValue = prefs.getString(keyTemperatureUnits, value.name)
                value = PrefEnums.Temperature.valueOf(storedValue!!.toUpperCase().replace(" ", "_"))
            } catch (e: Exception) {
            }
            return value
        }
        set(value) {
            val newValue = capsFirst(value.name)
            Log.i(TAG, "Changing $keyTemperatureUnits from ${temperatureUnits} to $newValue")
            prefs.edit().putString(keyTemperatureUnits, newValue).apply()

        }

    var terrainType: PrefEnums.TerrainType
        get() {
            // HYBRID is used when the key is absent or the stored string doesn't match a
            // TerrainType constant.
            var value = PrefEnums.TerrainType.HYBRID
            try {
                var storedValue = prefs.getString(keyTerrainType, value.name)
                value = PrefEnums.TerrainType.valueOf(storedValue!!.toUpperCase().replace(" ", "_"))
            } catch (e: Exception) {
            }
            return value
        }
        set(value) {
            val newValue = capsFirst(value.name)
            Log.i(TAG, "Changing $keyTerrainType from ${terrainType} to $newValue")
            prefs.edit().putString(keyTerrainType, newValue).apply()
        }


    /**
     * The default comes from the same integer resource that setDefaults writes.
     */
    var hoursInPast: Int
        get() = prefs.getInt(keyHoursInPast, ctx.resources.getInteger(R.integer.pref_default_hours_in_past))
        set(value) {
            Log.i(TAG, "Changing $keyHoursInPast from $hoursInPast to $value")
            prefs.edit().putInt(keyHoursInPast, value).apply()
        }


    var lastLagDate: String?
        get() {
            val value = prefs.getString(keyLastLagDate, "")
            // An empty string is treated as unset, so storing "" reads back as null.
            if (value == "") return null else return value

        }
        set(value) {
            Log.i(TAG, "Changing $keyLastLagDate from $lastLagDate to $value")
            // With SharedPreferences, putString with null is equivalent to removing the key, so
            // the getter then returns null again.
            prefs.edit().putString(keyLastLagDate, value).apply()
        }


    /**
     * There is no default here: the getter returns null until a value has been stored.
     */
    var hashedSubToken : String?
        get()     {return prefs.getString(this.keyHashedSubToken, null)}
        set(value) {
            Log.i(TAG, "Changing $keyHashedSubToken from ${hashedSubToken} to $value")
            prefs.edit().putString(keyHashedSubToken, value).apply()
        }


    // Convert an enum name to title case (underscores become single spaces, each word capitalized)
    private fun capsFirst (str:String) : String{
        // Splits on underscores, then capitalizes the first letter of each word and lowercases the
        // rest. FAHRENHEIT becomes "Fahrenheit", and TIME_LAPSE becomes "Time Lapse".
        // dropLastWhile removes trailing empty pieces before joining with single spaces.
        var retStr = ""
        var strArr = str.replace("_", " ").split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (i: Int in 0 until strArr.size) {
            // Works on one word at a time: for "LAPSE", 'L' plus "apse" gives "Lapse".
            retStr = retStr + strArr[i][0].toUpperCase() + strArr[i].substring(1).toLowerCase()
            if (i < strArr.size - 1) retStr = retStr + " "
        }
        print(retStr)
        return retStr
    }


    /**
     * Picks units from the device locale. Below API 24 it uses the single configuration locale.
     * From 24 on, it takes the first configured locale that matches one in the app's assets.
     */
    private fun setUnitsForLocale() {
        Log.i(TAG, "========================================================================")
        Log.i(TAG, "== Setting units for locale ==")
        var resources = ctx.resources
        var locale: Locale?
        if (Build.VERSION.SDK_INT < 24)
            locale = resources.getConfiguration().locale
        else
            locale =  resources.getConfiguration().locales.getFirstMatch(resources.getAssets().getLocales())
        // Only an exact match with Locale.US gives Fahrenheit and imperial. For example, en_GB or
        // en_CA gets Celsius and metric.
        temperatureUnits = if (locale == Locale.US) PrefEnums.Temperature.FAHRENHEIT else PrefEnums.Temperature.CELSIUS
        distanceMeasurementUnits = if (locale == Locale.US) PrefEnums.DistanceUnitsPref.IMPERIAL else PrefEnums.DistanceUnitsPref.METRIC
        Log.i(TAG, "== Done setting units for locale. ==")
        Log.i(TAG, "========================================================================")
    }



    /**
     * Each assignment goes through its property setter, so each one is logged and applied
     * separately. Radius and threshold units aren't written, so they keep following
     * distanceMeasurementUnits until set explicitly. The locale units are written last, after the
     * display settings.
     */
    internal fun setDefaults() {
        Log.i(TAG, "========================================================================")
        Log.i(TAG, "== Setting default prefs ==")
        showsExtremeEvents = true
        showsExtremeEventTracking = false
        extremeEventAnimationType = PrefEnums.EEAnimationType.TIME_LAPSE
        extremeEventAnimationDelay = PrefEnums.EEAnimationDelay.NORMAL
        terrainType = PrefEnums.TerrainType.HYBRID
        hoursInPast = ctx.resources.getInteger(R.integer.pref_default_hours_in_past)
        setUnitsForLocale()
        Log.i(TAG, "== Done Setting default prefs ==")
        Log.i(TAG, "========================================================================")
    }


    /**
     * Reads the default shared preferences through PreferenceManager, which is the same store the
     * prefs field wraps. It then labels each entry with its runtime type.
     */
    fun logPrefs() {
        Log.i(TAG, "========================================================================")
        Log.i(TAG, "== Start Showing Shared Prefs ==")
        val allEntries = PreferenceManager.getDefaultSharedPreferences(ctx).all
        for ((key, value) in allEntries) {
            val entry = when (value) {
                is Boolean -> "$key : (Boolean) $value"
                is Float -> "$key : (Float) $value"
                is Int -> "$key : (Int) $value"
                is Long -> "$key : (Long) $value"
                is String -> "$key : (String) $value"
                is Set<*> -> "$key : (Set<*>) $value"
                else -> "" // should never reach here
            }
            // Uses the tag "Pref" rather than TAG. An entry of an unlisted type is logged as an
            // empty string.
            Log.i("Pref", entry)
        }
        Log.i(TAG, "== End Showing Shared Prefs ==")
        Log.i(TAG, "========================================================================")
    }



}
