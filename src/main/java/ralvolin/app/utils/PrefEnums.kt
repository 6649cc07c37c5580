/*
 * Groups the app's preference enums with a helper that reads a constant's Gson @SerializedName
 * label. For example, DistanceUnitsRadius.METRIC yields "km", while constants without the
 * annotation yield null.
 */
package ralvolin.app.utils

import com.google.gson.annotations.SerializedName

class PrefEnums {
    companion object {
        fun getSerializedName(e: Enum<*>): String? {
            try {
                // Each enum constant is a public static field of its class, so it can be looked up
                // by its name to read its annotation.
                return e.javaClass.getField(e.name)
                        .getAnnotation(SerializedName::class.java)
                        ?.value
            } catch (e1: NoSuchFieldException) {
                return null
            }

        }
    }

    enum class Temperature {
        FAHRENHEIT,
        CELSIUS
    }

    enum class EEAnimationType {
        TIME_LAPSE,
        ACCUMULATION
    }

    enum class DistanceUnitsPref {
        IMPERIAL,
        METRIC
    }

    enum class DistanceUnitsThreshold {
        @SerializedName("in") IMPERIAL,
        @SerializedName("mm") METRIC
    }

    enum class DistanceUnitsRadius {
        @SerializedName("mi") IMPERIAL,
        @SerializedName("km") METRIC
    }

    enum class TerrainType {
        NORMAL,
        SATELLITE,
        HYBRID
    }

    /**
     * Declaration order matters: the ordinal indexes the manager's speed list, so adding or
     * reordering constants changes the delays.
     */
    enum class EEAnimationDelay {
        VERY_SLOW,
        SLOW,
        NORMAL,
        FAST,
        VERY_FAST
    }
}
