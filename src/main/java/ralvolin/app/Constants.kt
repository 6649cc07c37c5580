package ralvolin.app

// Map: the scanner shows from zoom 6, and the map stops just below 7.
const val cameraFocusZoom = 6.5f
const val highZIndex = 10f
const val inspectionMarkerOpacity = 0.8f
const val subMarkerOpacity = 0.5f

// Unit conversions: millimetres per inch and kilometres per statute mile.
const val inToMm = 25.4
/**
 * Exact by definition: 10 mi is 16.09344 km.
 */
const val miToKm = 1.609344

// Subscription radius stepper, in km or mi.
const val defaultNotificationRadius = 10
const val minAlertRadius = 1
/**
 * The default radius of 10 must lie within these bounds.
 */
const val maxAlertRadius = 100
const val radiusStepValue = 1

// Subscription threshold stepper, in mm or in. Imperial steps by 1 in up to 5 in, then by 5 in
// up to 20 in. The switch point lies between two whole inches because the stepper only switches
// when a step would pass strictly over it.
const val defaultNotificationThresholdImperial = 1
/**
 * 25 mm is about 0.98 in, close to the imperial default of 1 in.
 */
const val defaultNotificationThresholdMetric = 25
const val rainThresholdMin = 1
const val rainThresholdMaxImperial = 20
const val rainThresholdMaxMetric = 500
const val thresholdStepValueImperialLow = 1
const val thresholdStepValueImperialHigh = 5
/**
 * Imperial stepping goes 1, 2, 3, 4, 5, then 10, 15, 20. From 5, a step of 1 reaches 6, which
 * passes 5.5.
 */
const val thresholdStepperThreshold = 5.5
