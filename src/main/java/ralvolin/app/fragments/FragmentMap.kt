package ralvolin.app.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState

import ralvolin.app.R
import ralvolin.app.activities.ActivityMain
import ralvolin.app.cameraFocusZoom
import ralvolin.app.data.ExtremeEventDownloader
import ralvolin.app.data.RainLayerURLTileProvider
import ralvolin.app.highZIndex
import ralvolin.app.inspectionMarkerOpacity
import ralvolin.app.model.Report
import ralvolin.app.model.Subscription
import ralvolin.app.subMarkerOpacity
import ralvolin.app.utils.Application
import ralvolin.app.utils.ExtremeEventOverlayManager
import ralvolin.app.utils.NetworkManager
import ralvolin.app.utils.PrefEnums

import java.util.concurrent.CancellationException

import nl.komponents.kovenant.FailedException
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

@Suppress("MemberVisibilityCanBePrivate", "unused")
class FragmentMap : Fragment(), OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener {
	/** A GoogleMap object needed to interact with Google maps*/
	private lateinit var googleMap: GoogleMap
	/** The MapView used to contain the {@link GoogleMap}*/
	private lateinit var mapView: MapView
	/** The overlay that contains rain data*/
	private var rainTilesOverlay: TileOverlay? = null
	/** The marker that's currently being inspected*/
	private var inspectionMarker: Marker? = null
	/** The main activity managing this fragment*/
	lateinit var activityMain: ActivityMain
	/** A mapping of the report markers to their reports*/
	private val reportMarkers = LinkedHashMap<Marker, Report>()
	/** A mapping of subscriptions to their corresponding markers*/
	private val subscriptionMarkers = LinkedHashMap<Marker, Subscription>()
	/** The extreme event markers*/
	private val extremeEventMarkers = ArrayList<Marker>()
	/** A listener that's triggered when this fragment is finished with its initial setup*/
	lateinit var finishedLoadingListener: FinishedLoadingListener
	/** Tracks if the map in this fragment has been started*/
	private var isMapLoaded: Boolean = false
	/** A receiver used to listen for when it's time to load data*/
	private val loadDataBroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			updateData()
		}
	}

	interface FinishedLoadingListener {
		fun onFinishedLoading()
	}

	/**
	 * {@inheritDoc}
	 *
	 * Initializes the map for use.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		activityMain = activity as ActivityMain

		// Listen for when to start loading the data
		LocalBroadcastManager.getInstance(activity)
				.registerReceiver(loadDataBroadcastReceiver, IntentFilter(getString(R.string.load_data_broadcast)))

		val view = inflater.inflate(R.layout.fragment_map, container, false)
		// Gets the MapView from the XML layout and creates it
		mapView = view.findViewById<MapView>(R.id.mapView)
		mapView.onCreate(savedInstanceState)
		// Get's the GoogleMap from the MapView and does initialization stuff
		mapView.getMapAsync(this)

		// Initialize the maps
		try {
			MapsInitializer.initialize(activity.applicationContext)
		} catch (e: Exception) {
			Log.e(TAG, "onCreateView(): MapsInitializer failed.", e)
		}

		val api = GoogleApiAvailability.getInstance()
		val googlePlayStatus = api.isGooglePlayServicesAvailable(activity)

		// Check if Google Play Services is available
		val errStr = when (googlePlayStatus) {
			ConnectionResult.SUCCESS -> null
			ConnectionResult.SERVICE_MISSING -> "Google Play Services must be installed!"
			ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "Google Play Services must be updated!"
			else -> "Google Play Services aren't available."
		}

		// Alert dialog to warn the user
		if (errStr != null) {
			val dialog = AlertDialog.Builder(activity).create()
			dialog.setTitle(errStr)
			// Pressing OK throws on purpose, which ends the app when Play Services are
			// unavailable.
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)) { _, _ ->
				throw GooglePlayServicesNotAvailableException(api.isGooglePlayServicesAvailable(activity))
			}
			dialog.show()
		}

		// Return the modified view
		return view
	}

	/**
	 * {@inheritDoc}
	 *
	 * Ensures the view related to the MapFragment is destroyed.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		mapView.onDestroy()

		// Unregister the broadcast receiver
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(loadDataBroadcastReceiver)
	}


	/**
	 * {@inheritDoc}
	 *
	 * Sends a broadcast on app initialization and resume to let any interested parties know to
	 * load the data.
	 */
	override fun onStart() {
		super.onStart()
		mapView.onStart()

		// Tell anyone that's listening to load data
		if (isMapLoaded) {
			val intent = Intent(getString(R.string.load_data_broadcast))
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
		}
	}

	override fun onResume() {
		super.onResume()
		mapView.onResume()
	}

	override fun onPause() {
		super.onPause()
		mapView.onPause()
	}

	override fun onStop() {
		super.onStop()
		mapView.onStop()
	}

	override fun onLowMemory() {
		super.onLowMemory()
		Log.w(TAG, "onLowMemory():\tLow memory warning.")
		mapView.onLowMemory()
	}

	override fun onMapReady(map: GoogleMap) {
		googleMap = map
		// Set before the broadcast below, so onStart knows from now on that it can request a
		// reload.
		isMapLoaded = true

		Log.d(TAG, "The google map is ready")

		// Start updating the data
		val intent = Intent(getString(R.string.load_data_broadcast))
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)

		// Focus to the user's location
		focusOnUserLocation()

		activityMain.initSlidePanel()

		// finishedLoadingListener is lateinit and must be assigned before the map becomes ready,
		// or this throws.
		finishedLoadingListener.onFinishedLoading()
	}

	/**
	 * Sets various miscellaneous map preferences.
	 */
	private fun initMapProperties() {
		// Min and max zoom levels
		googleMap.setMinZoomPreference(2f)
		// Capped just below 7 so the zoom never reaches the next whole level.
		googleMap.setMaxZoomPreference(6.99f)
		// Disables map rotation
		googleMap.uiSettings.isRotateGesturesEnabled = false
		// Disables tilting
		googleMap.uiSettings.isTiltGesturesEnabled = false
		// Disables the "Go to my location" button
		googleMap.uiSettings.isMyLocationButtonEnabled = false
		// Disables the Google map toolbar
		googleMap.uiSettings.isMapToolbarEnabled = false
		// Disables the compass
		googleMap.uiSettings.isCompassEnabled = false

		// Map type
		val mapType = when (Application.app.prefs.terrainType) {
			PrefEnums.TerrainType.NORMAL -> GoogleMap.MAP_TYPE_NORMAL
			PrefEnums.TerrainType.SATELLITE -> GoogleMap.MAP_TYPE_SATELLITE
			PrefEnums.TerrainType.HYBRID -> GoogleMap.MAP_TYPE_HYBRID
		}
		googleMap.mapType = mapType

		googleMap.setOnMapClickListener(this)
		googleMap.setOnMarkerClickListener(this)
		googleMap.setOnCameraIdleListener(this)
		googleMap.setOnMapLongClickListener(this)
	}

	/**
	 * Downloads and loads the rain tiles based off the hoursInPast preference.
	 */
	private fun initRainTiles() {
		// Save a ref to this in case another thread changes it after it's null checked
		val rainTilesOverlayRef = rainTilesOverlay

		// Clear the cached tiles of the old overlay
		if (rainTilesOverlayRef != null) {
			rainTilesOverlayRef.clearTileCache()
		}

		val hoursInPast = Application.app.prefs.hoursInPast
		// The Google map tile overlay used to display rain
		val rainTilesProvider = RainLayerURLTileProvider(hoursInPast)
		val tilesOverlayOptions = TileOverlayOptions().tileProvider(rainTilesProvider)

		// Now actually add the overlay on the UI thread
		activity.runOnUiThread {
			// Replace the old rain layer
			rainTilesOverlay?.remove()
			rainTilesOverlay = googleMap.addTileOverlay(tilesOverlayOptions)
		}
		Log.i(TAG, "initRainTiles(): The rain tiles overlay was loaded for hourInPast: $hoursInPast")
	}

	/**
	 * Updates the data associated with this fragment
	 */
	private fun updateData() {
		Log.i(TAG, "Updating all data.")

		val panelLayout = activityMain
				.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
		panelLayout.panelState = PanelState.COLLAPSED

		// Init the map
		initMapProperties()

		// Now show the rain tiles overlay
		initRainTiles()

		// Download and show the markers
		downloadMarkers()
	}

	/**
	 * Downloads all the necessary markers to show the user
	 */
	private fun downloadMarkers() {
		NetworkManager.getInstance().downloadSubscriptions().success { subs ->
			replaceSubscriptionMarkers(subs)
		}

		loadExtremeEvents()
		loadReportMarkers()
	}

	/**
	 * Loads and prepares all the extreme events that will be marked
	 */
	private fun loadExtremeEvents() {
		// activity may be null once the fragment is detached, and then the whole refresh is
		// skipped.
		activity?.runOnUiThread {
			for (m in extremeEventMarkers) m.remove()
			extremeEventMarkers.clear()

			val loadExtremeEvents = Application.app.prefs.showsExtremeEvents
			if (loadExtremeEvents) {
				Log.d(TAG, "Loading extreme events.")

				// Download and place event markers
				ExtremeEventDownloader.getInstance(activityMain).getExtremeEventCoordinates()
						.success { coordinates ->
							placeEEMarkers(coordinates)
						}.fail { err: Exception ->
					Log.e(TAG, "loadExtremeEvents():\tUnable to download EEs", err)
					activityMain.showSnackbar("Sorry, but we were unable to download extreme events!")
				}
			}
		}
	}

	/**
	 * Add a marker corresponding to the {@link Report} to the map.
	 *
	 * @param report the Report
	 */
	private fun addReportMarker(report: Report) {
		val alpha = when (report.severity) {
			// NONE and HEAVY are both drawn fully opaque; lighter severities are drawn fainter.
			Report.Severity.NONE, Report.Severity.HEAVY -> 1.0f
			Report.Severity.MODERATE -> 0.7f
			Report.Severity.LIGHT -> 0.4f
		}

		// Find the appropriate icon to show
		val weatherTypeStr = "mark_" + report.weather.name.toLowerCase()
		val resID = resources.getIdentifier(weatherTypeStr, "drawable", activity.packageName)
		val marker = BitmapDescriptorFactory.fromResource(resID)

		// Add the marker to the map
		val markerOptions = MarkerOptions()
				.position(report.coordinate)
				.title(report.address)
				.snippet(report.snippet)
				.icon(marker)
				.alpha(alpha)
		activity.runOnUiThread {
			// addMarker is called inside runOnUiThread, so the marker is only in reportMarkers
			// after that block runs.
			val gMarker = googleMap.addMarker(markerOptions) as Marker
			reportMarkers += gMarker to report
		}
	}

	/**
	 * Downloads all the reports, if they are visible to the user.
	 */
	internal fun loadReportMarkers() {
		NetworkManager.getInstance().downloadReports { reports ->
			activity?.runOnUiThread {
				// Old markers are removed from the map before the map is cleared; clearing alone
				// would leave them drawn.
				for ((gMarker, _) in reportMarkers) gMarker.remove()

				reportMarkers.clear()
				for (report in reports) {
					addReportMarker(report)
				}
			}
		}
	}

	/**
	 * Needed to view the value of the rain layer at a point
	 * @param latLng the location to inspect
	 */
	internal fun inspectRainLayer(latLng: LatLng) {
		activityMain.fragmentPanel.endProgress()

		ExtremeEventOverlayManager.getInstance(this).removeExtremeEventUI()

		showRainLayer()

		// Download the value of the rain layer at 'latLng'
		if (!NetworkManager.getInstance().isConnected()) {
			Log.w(TAG, "inspectRainLayer():\tUnable to inspect the rain layer because there's no network connection.")
			activityMain.showSnackbar(R.string.no_network_available)
			activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
					.setPanelState(PanelState.COLLAPSED)
			return
		} else if (NetworkManager.getInstance().lagTime == null) {
			Log.i(TAG,
					"Lag time was null while inspecting the rain layer so it must be downloaded.")
			NetworkManager.getInstance().downloadLagTime()
					// Try again now that we have the lag time
					.successUi {
						Log.w(TAG, "Retrying to inspect the rain layer.")
						// Repeats the connectivity check, and can download the lag time again if
						// it is still null.
						inspectRainLayer(latLng)
					}.failUi { err ->
						Log.e(TAG, "inspectRainLayer():\tUnable to inspect the rain layer because lagTime was null")
						activityMain.showSnackbar(R.string.no_lag_time_available)
						activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
								.setPanelState(PanelState.COLLAPSED)
					}
		} else {
			// Set the marker to act as a pin for the coordinate being inspected
			addInspectionMarker(latLng)
			activityMain.inspectCoordinate(latLng)
		}
	}

	/**
	 * Focuses the Google map camera to the given location
	 * @param latLng the LatLng (latitude longitude) coordinate pair
	 */
	internal fun focusOnLocation(latLng: LatLng) {
		val cameraPosition = CameraPosition.Builder()
				.target(latLng)
				.zoom(cameraFocusZoom)
				.build()
		val cu = CameraUpdateFactory.newCameraPosition(cameraPosition)
		googleMap.animateCamera(cu, 500, object : GoogleMap.OnCameraMoveCanceledListener, GoogleMap.CancelableCallback {
			override fun onCancel() {
				Log.d(TAG, "focusOnLocation() - onCancel(): Camera movement cancelled.")
			}

			// Only a finished animation starts an inspection; a cancelled one just logs.
			override fun onFinish() {
				// Grab the new rain layer value at zoomed in location
				inspectRainLayer(latLng)
			}

			override fun onCameraMoveCanceled() {
				Log.d(TAG, "focusOnLocation() - onCameraMoveCanceled(): Camera movement cancelled.")
			}
		})
	}

	/**
	 * Adds a marker to the map.
	 * This is useful as an anchor for search results
	 */
	private fun addInspectionMarker(coordinate: LatLng) {
		// Only one inspection marker is kept; the removal is posted to the UI thread before the
		// new marker is added.
		removeInspectionMarker()

		// Set up the marker
		val markerOptions = MarkerOptions()
				.position(coordinate)
				.alpha(inspectionMarkerOpacity)

		inspectionMarker = googleMap.addMarker(markerOptions)
	}

	/**
	 * Removes the marker used to provide a visual reference for inspecting the latest location
	 * of a search
	 */
	internal fun removeInspectionMarker() {
		activity.runOnUiThread {
			inspectionMarker?.remove()
			inspectionMarker = null
		}
	}

	/**
	 * Focuses the Google map to the user's current location with animation.
	 */
	internal fun focusOnUserLocation() {
		Log.i(TAG, "Focusing on the user's location.")
		activityMain.getUserLatLng { lng ->
			if (lng == null) {
				Log.w(TAG, "focusOnUserLocation():\tUnable to focus on the user because their location wasn't found.")
				activityMain.showSnackbar("Sorry, but we were unable to focus on your location because it couldn't be found.")
			} else {
				Log.d(TAG, "focusOnLocation(): Focusing on $lng")
				focusOnLocation(lng)
			}
		}
	}

	/**
	 * Activates the rain overlay
	 **/
	internal fun showRainLayer() {
		val overlay = rainTilesOverlay
		if (overlay == null) {
			Log.e(TAG, "The rain layer couldn't be shown because rainTilesOverlay was null.")
		} else {
			activity.runOnUiThread { overlay.isVisible = true }
			Log.d(TAG, "The rain tiles overlay is now visible.")
		}
	}

	/**
	 * Hides the rain overlay
	 **/
	private fun hideRainLayer() {
		val overlay = rainTilesOverlay
		if (overlay == null) {
			Log.e(TAG, "The rain layer couldn't be hidden because rainTilesOverlay was null.")
		} else {
			activity.runOnUiThread { overlay.isVisible = false }
			Log.d(TAG, "The rain tiles overlay is now hidden.")
		}
	}

	/**
	 * Updates the subscriptions associations and adds any markers for their locations
	 */
	internal fun replaceSubscriptionMarkers(subscriptions: ArrayList<Subscription>) {
		activity.runOnUiThread {
			// Remove all the old subscription markers
			for ((marker, _) in subscriptionMarkers) marker.remove()
			subscriptionMarkers.clear()

			// Place fresh markers
			for (sub in subscriptions) placeSubscriptionMarker(sub)
		}
	}

	internal fun selectSubscriptionMatching(subID: Int): Boolean {
		// Returns on the first subscription whose id matches; false means no marker has that id.
		for ((marker, sub) in subscriptionMarkers) {
			if (sub.id == subID) {
				// Focus on the item to make doubly sure the marker is visible
				val cameraUpdate = CameraUpdateFactory.newLatLng(marker.position)
				activity.runOnUiThread {
					googleMap.animateCamera(cameraUpdate)
					// Show marker with panel active
					onMarkerClick(marker)
				}
				return true
			}
		}
		return false
	}

	/**
	 * Places a subscription marker at the given location and passes it to the callback
	 *
	 * @param loc the location of the new marker
	 * @param callback receives the marker
	 */
	private fun placePlaceholderSubscriptionMarker(loc: LatLng, callback: (Marker) -> Unit) {
		val resID = resources.getIdentifier("sub_marker", "drawable", activity.packageName)
		val marker = BitmapDescriptorFactory.fromResource(resID)

		activity.runOnUiThread {
			val markerOptions = MarkerOptions()
					.position(loc)
					.icon(marker)
					.alpha(subMarkerOpacity)
					.zIndex(highZIndex)

			val gMarkerRef = googleMap.addMarker(markerOptions)!!
			callback(gMarkerRef)
		}
	}

	/**
	 * Adds a subscription marker to a given coordinate on the screen
	 * @param subscription the Subscription containing the location
	 */
	private fun placeSubscriptionMarker(subscription: Subscription) {
		// Prep the subscription marker
		val resID = resources.getIdentifier("sub_marker", "drawable", activity.packageName)
		val marker = BitmapDescriptorFactory.fromResource(resID)
		val markerOptions = MarkerOptions()
				.position(subscription.position)
				.icon(marker)
				.zIndex(highZIndex)

		// Now add it to the map
		activity.runOnUiThread {
			val gMarkerRef = googleMap.addMarker(markerOptions) as Marker
			subscriptionMarkers += gMarkerRef to subscription
		}
	}

	/**
	 * Creates a radius circle.
	 *
	 * @param latLng the location to center the circle
	 * @return the circle that was created
	 */
	@SuppressLint("ResourceAsColor")
	internal fun createRadiusCircle(latLng: LatLng): Circle {
		val options = CircleOptions()
				.center(latLng)
				.radius(0.0)
				.fillColor(Color.argb(63, 255, 255, 255))
				.strokeColor(Color.RED)
				.strokeWidth(1f)
				.zIndex(highZIndex)
				.clickable(false)

		return googleMap.addCircle(options)
	}

	/**
	 * Resets all extreme event markers to full opacity
	 */
	internal fun resetExtremeEventMarkersAlpha() {
		activity?.runOnUiThread {
			for (eeMarker in extremeEventMarkers) {
				eeMarker.alpha = 1f
			}
		}
		Log.d(TAG, "Extreme event markers reset to full opacity")
	}

	/**
	 * Creates a bitmap for using with the extreme event marker, which includes the number that it
	 * represents
	 * @param extremeEventId the text painted onto the marker
	 */
	private fun getEEMarkerBitmap(extremeEventId: String): Bitmap? {
		// get the source image (immutable)
		val src = BitmapFactory.decodeResource(resources, R.drawable.placemarker)
		// get its size
		val width = src.width
		val height = src.height

		// prepare a painter
		val paint = Paint(Paint.ANTI_ALIAS_FLAG)
		paint.color = Color.BLACK
		paint.textSize = (height / 4).toFloat()
		paint.setShadowLayer(1f, 0f, 1f, Color.WHITE)

		// calculate boundaries of the text to be written out
		val bounds = Rect()
		paint.getTextBounds(extremeEventId, 0, extremeEventId.length, bounds)

		// calculate the starting point coordinates to start writing
		val x = (width - bounds.width()) / 2f
		// Text size is a quarter of the icon height, so the baseline lands in the upper part of
		// the pin. Example: a 120px-high icon with 30px-high text gives (120 + 30) / 3.15 ≈ 47.6px
		// from the top.
		val y = ((height + bounds.height()) / 3.15).toFloat()

		// create a mutable image with the same size and attributes
		val config = if (src.config != null) src.config else Bitmap.Config.ARGB_8888
		// Decoded resources are immutable, so a mutable copy is needed before a Canvas can draw on
		// it.
		val mutableBitmap = src.copy(config, true)
		val canvas = Canvas(mutableBitmap)

		// write the text on the canvas
		canvas.drawText(extremeEventId, x, y, paint)

		return mutableBitmap
	}

	/**
	 * Places extreme event markers on the map with numbers corresponding to their order
	 * @param markerLatLngs the LatLng coordinates for the markers
	 */
	private fun placeEEMarkers(markerLatLngs: List<LatLng>) {
		// Clear any old ones
		if (!extremeEventMarkers.isEmpty()) {
			activity.runOnUiThread {
				for (eeMarker in extremeEventMarkers) eeMarker.remove()
				extremeEventMarkers.clear()
			}
		}

		// Add a marker for each tor marker
		for ((iter, coord) in markerLatLngs.withIndex()) {
			// Markers are numbered from 1 in list order, and that number is both the painted label
			// and the title.
			val count = iter + 1

			// Get a modified marker with the number painted onto it
			val eventNumber = count.toString()
			val eeBitmap = getEEMarkerBitmap(eventNumber)

			if (eeBitmap == null) {
				// A null bitmap skips only this event; the numbering of the following events stays
				// the same.
				Log.w(ExtremeEventOverlayManager.TAG, "refreshExtremeEventMarkers(): Unable to create a marker for extreme event #$count")
			} else {
				val eeMarker = MarkerOptions()
						.position(coord)
						.icon(BitmapDescriptorFactory.fromBitmap(eeBitmap))
						.title(eventNumber)

				activity.runOnUiThread {
					val gMarker = googleMap.addMarker(eeMarker)
					if (gMarker != null) extremeEventMarkers.add(gMarker)
				}
			}
		}
	}

	/**
	 * Show a dot on the map at the user's location.
	 */
	internal fun enableUserLocationDot() {
		activityMain.runOnUiThread {
			try {
				googleMap.isMyLocationEnabled = true
			} catch (excep: SecurityException) {
				Log.e(TAG, "addUserLocationDot(): There was an issue checking if " +
						"google map's location was enabled", excep)
			}
		}
	}

	/**
	 * Handles clicking on a marker
	 *
	 * @param marker the clicked marker
	 *
	 * @return false to display default UI
	 */
	override fun onMarkerClick(marker: Marker): Boolean {
		removeInspectionMarker()

		// Hand off the tor radar markers
		if (extremeEventMarkers.contains(marker)) {
			if (!NetworkManager.getInstance().isConnected()) {
				activityMain.showSnackbar("Internet access is needed to use this feature.")
				Log.e(TAG, "Ignoring the marker click on ${marker.title} due to no internet connection.")
				activityMain.fragmentPanel.removePanelFragments()
				return true
			}

			// Hide other UI fragments
			activityMain.fragmentPanel.removePanelFragments()

			activityMain.fragmentPanel.startProgress()

			// Now pull the extreme event and present it to the user
			ExtremeEventOverlayManager.getInstance(this).presentExtremeEvent(marker, activityMain.fragmentPanel)
					.successUi {
						resetExtremeEventMarkersAlpha()
						// Only the selected event marker is dimmed; all others were reset to full
						// opacity just before.
						marker.alpha = .5f

						activityMain.fragmentPanel.endProgress()
						activityMain.fragmentPanel.addEEFragment(activityMain, it)

						// Don't show the rain layer as it will overlap the extreme event
						hideRainLayer()
					}.failUi { err ->
						when (err) {
							is CancellationException -> {
								activityMain.fragmentPanel.removePanelFragments()
							}
							is InterruptedException -> {
								activityMain.fragmentPanel.removePanelFragments()
							}
							is FailedException -> {
								activityMain.fragmentPanel.removePanelFragments()
							}
							else -> {
								if (activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).getPanelState()
										== PanelState.EXPANDED) {
									activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
											.setPanelState(PanelState.COLLAPSED)
								} else {
									// The panel may still be sliding open, so a one-shot listener
									// collapses it if it reaches EXPANDED and then removes itself.
									activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
											.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
												override fun onPanelStateChanged(panel: View, previousState: PanelState,
												                                 newState: PanelState) {
													if (newState == PanelState.EXPANDED) {
														activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
																.setPanelState(PanelState.COLLAPSED)
													}
													activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
															.removePanelSlideListener(this)
												}

												override fun onPanelSlide(panel: View, slideOffset: Float) {}
											})
								}
								Log.w(TAG, "onMarkerClick(): Didn't present extreme event: #${marker.title}", err)
								activityMain.showSnackbar(R.string.extreme_event_load_failed)
							}
						}

						// Any failure restores this marker's opacity, whatever kind of error it
						// was.
						marker.alpha = 1f
					}
			return true

		// Handle report markers
		} else if (reportMarkers.containsKey(marker)) {
			// Update the marker info
			marker.snippet = updateSnippet(marker)
			activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).setPanelState(PanelState.COLLAPSED)
			return false

		// Handle subscription markers
		} else if (subscriptionMarkers.containsKey(marker)) {
			val sub = subscriptionMarkers[marker]

			if (sub == null) {
				Log.e("onMarkerClick()", "Unable to match a subscription with the marker.")
				activityMain.showSnackbar("Sorry, but a subscription couldn't be loaded for this marker.")
				return false
			} else {
				activityMain.showSubscriptionInfo(sub, marker)
			}
			return false
		}

		// Hide the slide panel after cancelling marker creation
		activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).setPanelState(PanelState.COLLAPSED)
		// Remove the created, but not finished marker
		marker.remove()
		return false
	}

	/**
	 * A small helper to update a marker's snippet
	 *
	 * @param marker the marker
	 * @return the new snippet
	 */
	private fun updateSnippet(marker: Marker): String {
		// Generate the snippet string if not a new marker
		val report = reportMarkers[marker]!!
		return report.snippet
	}

	/**
	 * Handles tapping on the map
	 *
	 * @param latLng the tapped coordinate
	 */
	override fun onMapClick(latLng: LatLng) {
		Log.v(TAG, "Coordinate tapped $latLng")

		// Prevents attempts to inspect the rain layer outside the map tile bounds
		if (latLng.latitude <= -60.0 || latLng.latitude >= 60.0) {
			activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).setPanelState(PanelState.COLLAPSED)
			return
		}

		// Display the layer's values
		inspectRainLayer(latLng)
	}

	/**
	 * Handles long pressing on the map
	 *
	 * @param latLng the long pressed coordinate
	 */
	override fun onMapLongClick(latLng: LatLng) {
		// Ensure latitude is valid
		if (latLng.latitude <= -60.0 || latLng.latitude >= 60.0) return

		// The circle and placeholder marker are handed to the edit fragment, which takes over
		// their lifecycle.
		activity.runOnUiThread {
			// Create a dynamic circle for added UX
			val radiusCircle = createRadiusCircle(latLng)

			// Add a subscription marker
			placePlaceholderSubscriptionMarker(latLng, { marker ->
				// Make sure the subscriptionEdit fragment is shown first
				val editFrag = FragmentSubscriptionEdit.newInstance(activityMain,
						radiusCircle, marker, null)
				activityMain.presentSubFragment(editFrag)
			})
		}
	}

	/**
	 * Handles the moment when the camera stops moving on the map.
	 */
	override fun onCameraIdle() {
		val scanner = activityMain.fragmentManager
				.findFragmentById(R.id.scannerFragment) as FragmentScanner

		// Update the scanner settings and visibility depending on if the zoom is appropriate
		if (googleMap.cameraPosition.zoom >= 6.0f) {
			scanner.updateColorScanner(googleMap)
			scanner.setScannerVisibility(true)
		} else {
			scanner.setScannerVisibility(false)
		}
	}

	internal fun setMapPadding(padding: Int) {
		googleMap.setPadding(0,padding,0,padding)
	}

	internal fun addGroundOverlay(options: GroundOverlayOptions) =
			googleMap.addGroundOverlay(options)

	internal fun addPolyline(options: PolylineOptions): Polyline =
			googleMap.addPolyline(options)

	internal fun addPolygon(options: PolygonOptions): Polygon =
			googleMap.addPolygon(options)

	/**
	 * Always worked out from subscriptionMarkers; the backing field is never read.
	 */
	var hasSubMarkers: Boolean = false
		get() = subscriptionMarkers.isNotEmpty()

	companion object {
		/** The logging tag*/
		private val TAG = "FragmentMap"
	}
}
