package ralvolin.app.data

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.JsonObject
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import ralvolin.app.R
import ralvolin.app.activities.ActivityMain
import ralvolin.app.fragments.FragmentPanel
import ralvolin.app.model.ExtremeEvent
import ralvolin.app.utils.Application
import ralvolin.app.utils.GlideApp
import ralvolin.app.utils.PrefEnums
import ralvolin.app.utils.RESTClient

import java.io.InterruptedIOException
import java.net.MalformedURLException
import java.util.NoSuchElementException
import java.util.concurrent.CancellationException

import nl.komponents.kovenant.CancelablePromise
import nl.komponents.kovenant.EmptyException
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.combine.Tuple2
import nl.komponents.kovenant.combine.and
import nl.komponents.kovenant.combine.combine

import org.joda.time.DateTime

class ExtremeEventDownloader(private val activityMain: ActivityMain) {
    private var isInUse = false

    private lateinit var positionPromise: CancelablePromise<Tuple2<LatLng, LatLngBounds>, Exception>
    private lateinit var imagesPromise: CancelablePromise<Array<Bitmap>, Exception>
    private lateinit var trackingPromise: CancelablePromise<ArrayList<LatLng>, Exception>
    private lateinit var genTimePromise: CancelablePromise<DateTime, Exception>
    internal lateinit var eventCreator: ExtremeEventCreator
    internal lateinit var fragmentPanel: FragmentPanel

    private val infoProgressVal = 10f
    internal val genTimeProgressVal = 10f
    internal val trackingProgressVal = 10f
    internal val positionProgressVal = 10f
    internal val accProgressVal = 10f
    internal val allImagesProgressVal = 50f

    /**
     * Downloads an extreme event by firing off 4 concurrent requests and reacting to the results.
     * @param fragmentPanel The instance of FragmentPanel that is being used to display event info
     * @param id The requested event id
     * @return A [Promise] of the downloaded event
     */
    fun downloadExtremeEvent(fragmentPanel: FragmentPanel, id: Int): Promise<ExtremeEvent, Exception> {
        // Any earlier download is cancelled first so that its late callbacks do not update the
        // panel for the new event.
        cancelLoading()
        Log.v(TAG, "downloadExtremeEvent() - id $id:\tDownloading event.")
        isInUse = true
        eventCreator = ExtremeEventCreator(id)
        this.fragmentPanel = fragmentPanel

        // Touch on the sliding panel stays off until resetInstance runs on success, failure or
        // cancel.
        activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).isTouchEnabled = false
        fragmentPanel.startProgress()

        // 1. Download current tracking data
        trackingPromise = task {
            fillTracking()
                    .success { this.fragmentPanel.updateProgress(trackingProgressVal) }
                    .fail { Log.w(TAG, "downloadExtremeEvent() - id ${eventCreator.id}:\tTracking download failed.", it) }
                    .get()
        } as CancelablePromise<ArrayList<LatLng>, Exception>
        // 2. In tandem with #1, download the image generation time
        genTimePromise = task {
            fillGenTime()
                    .fail { Log.w(TAG, "downloadExtremeEvent() - id ${eventCreator.id}:\tGeneration time download failed.", it) }
                    .get()
        } as CancelablePromise<DateTime, Exception>
        // 3. In tandem with #1-2, download the image position info (bounds)
        positionPromise = task {
            fillImagePositions()
                    .success { this.fragmentPanel.updateProgress(positionProgressVal) }
                    .fail { Log.w(TAG, "downloadExtremeEvent() - id ${eventCreator.id}:\tPosition download failed.", it) }
                    .get()
        } as CancelablePromise<Tuple2<LatLng, LatLngBounds>, Exception>
        // 4. Download the big list of all extreme event info and extract this specific event's details.
        //    If/when successful, use the event duration to start loading the images
        imagesPromise = (task {
            fillEventInfo()
                    .fail { Log.w(TAG, "downloadExtremeEvent() - id ${eventCreator.id}:\tInfo download failed.", it) }
                    .get()
        } then {
            extractInfo(it)
            loadImagesForEvent()
                    .success { Log.d(TAG, "downloadExtremeEvent() - id ${eventCreator.id}:\tImages loaded.") }
                    .fail { Log.w(TAG, "downloadExtremeEvent() - id ${eventCreator.id}:\tImage download failed.", it) }
                    .get()
        }) as CancelablePromise<Array<Bitmap>, Exception>

        // Combine the deferred objects, reducing to a single promise
        val eventDef = deferred<ExtremeEvent, Exception>()
        // combine fails as soon as any one of the four promises fails, so one failed download
        // fails the whole event.
        combine(trackingPromise, genTimePromise, positionPromise, imagesPromise)
                .success {
                    Log.d(TAG, "downloadExtremeEvent(): combined tasks succeeded")
                    // resetInstance clears isInUse before the cancelLoading call below, so that
                    // call returns without cancelling anything.
                    resetInstance()

                    // A null from createEvent rejects the result rather than leaving the caller's
                    // promise pending.
                    eventCreator.createEvent()?.let { eventDef.resolve(it) }
                            ?: eventDef.reject(Exception("Unable to create an event for event id $id"))

                    cancelLoading()
                }
                .fail { exception ->
                    val msg = "downloadExtremeEvent(): combined tasks failure for id $id"
                    // The exception type only selects the log level and message; every case goes
                    // on to the same reset and rejection.
                    when (exception) {
                        is NoSuchElementException -> Log.e(TAG, "$msg, the requested index was not found in data download.")
                        is EmptyException -> Log.d(TAG, "$msg, data download failed because event is not animated (no satellite imagery).")
                        is CancellationException -> Log.w(TAG, "$msg, event download was cancelled.")
                        is InterruptedIOException -> Log.w(TAG, "$msg, downloads were cancelled.")
                        else -> Log.e(TAG, msg, exception)
                    }
                    resetInstance()
                    // The panel gets the exception so it can end its progress display for the
                    // failed event.
                    this.fragmentPanel.endProgress()
                    eventDef.reject(exception)
                }
        return eventDef.promise
    }

    /**
     * Updates the eventCreator from the provided results
     *
     * @param info An extreme event's info, previously retrieved from [fillEventInfo].
     */
    private fun extractInfo(info: JsonObject) {
        with(eventCreator) {
            // Each field must be present with the right JSON type; a missing key or a wrong type
            // throws inside the then step and fails the images promise.
            eventCenter = LatLng(info["lat"].asDouble, info["lon"].asDouble)
            maxIntensity = info["max_intensity"].asInt
            maxAccumulation = info["max_acc"].asInt
            area = info["area"].asFloat
            volume = info["volume"].asFloat
            startTime = info["starttime"].asInt
            endTime = info["endtime"].asInt
        }
    }

    /**
     * Download a list of extreme events and pick out the info of the current event.
     *
     * @return A [Promise] of the JSON object if successful
     */
    private fun fillEventInfo(): Promise<JsonObject, Exception> {
        val eventId = eventCreator.id
        val deferred = deferred<JsonObject, Exception>()
        val call = RESTClient.ralvoLinClient.extremeEventInfo
        // Attach REST Client promise to deferred
        RESTClient.process(call).success { dataSet ->
            try {
                // Event ids are 1-based positions in the downloaded list
                for (i in 0..dataSet.size()) {
                    // The id test comes first so that dataSet[i - 1] is only evaluated for the
                    // matching position.
                    if (eventCreator.id == i && dataSet[i - 1].isJsonObject) {
                        dataSet[i - 1].asJsonObject.also {
                            Log.d(TAG, "fillEventInfo(): Promise succeeded")
                            fragmentPanel.updateProgress(infoProgressVal)
                            deferred.resolve(it)
                            // Returning here skips the NoSuchElementException below, which is only
                            // reached when no position matched the id.
                            return@success
                        }
                    }
                }
                // A NoSuchElementException here is reported by the combined failure handler as the
                // index not being found in the download.
                NoSuchElementException("No result matched the id of the passed extreme event: $eventId").also {
                    Log.e(TAG, "fillEventInfo() - id $eventId:\t", it)
                    deferred.reject(it)
                }
            } catch (e: IllegalStateException) {
                Log.e(TAG, "fillEventInfo(): as___ - Loading for extremeEvent $eventId was cancelled because an element is of the type JsonArray but contains more than a single element.", e)
                deferred.reject(e)
            } catch (e: ClassCastException) {
                Log.e(TAG, "fillEventInfo(): as___ - Loading for extremeEvent $eventId was cancelled because an element is of not a JsonPrimitive and is not a valid numeric value.", e)
                deferred.reject(e)
            } catch (e: IndexOutOfBoundsException) {
                Log.e(TAG, "fillEventInfo() - id $eventId:\t", e)
                deferred.reject(e)
            }
        }.fail {
            deferred.reject(it)
        }
        return deferred.promise
    }

    /**
     * Loads and saves images for an event.
     *
     * @return A [Promise] with a list of images for the event, if successful, otherwise, an [Exception].
     */
    private fun loadImagesForEvent(): Promise<Array<Bitmap>, Exception> {
        val id = eventCreator.id
        val deferred = deferred<Array<Bitmap>, Exception>()

        // A duration of 0 means extractInfo has not filled the event times yet, so no frame count
        // can be derived.
        if (eventCreator.duration == 0) {
            val e = IllegalStateException("loadImagesForEvent was called before [fillEventInfo()], so duration was 0.")
            Log.e(TAG, "loadImagesForEvent() - id $id:\t", e)
            deferred.reject(e)
            return deferred.promise
        }

        // The duration is split by three to get the frame count; for example a duration of 30
        // gives 10 frames, numbered 00 to 09. A duration of 1 or 2 gives 0 frames, which
        // loadAnimatingImages rejects with EmptyException.
        val imgSplit = eventCreator.duration / 3
        with(eventCreator.stringID) {
            val imgPrefix = "${RESTClient.serverUrl}CCSstorms/extremes/$this/event${this}_"

            (loadAnimatingImages(imgSplit, imgPrefix) and loadAccImage(imgSplit, imgPrefix))
                    .success {
                        eventCreator.images = it.first as Array<Bitmap?>
                        eventCreator.fullAccumulationImage = it.second
                        Log.d(TAG, "loadImagesForEvent():\tDeference resolved.")

                        deferred.resolve(it.first)
                    }
                    .fail {
                        Log.e(TAG, "loadImagesForEvent() - id $id:\t", it)
                        deferred.reject(it)
                    }
        }
        return deferred.promise
    }

    /**
     * Downloads the tracking coordinates of the event.
     *
     * @return The event tracking, or an exception if there was an error.
     */
    private fun fillTracking(): Promise<ArrayList<LatLng>, Exception> {
        val eventId = eventCreator.id

        val deferred = deferred<ArrayList<LatLng>, Exception>()
        val call = RESTClient.ralvoLinClient.getExtremeEventTracking(eventId)
        RESTClient.process(call)
                .success { data ->
                    try {
                        val tracking = ArrayList<LatLng>()
                        // Every element must be an object with numeric lat and lon; any other
                        // shape rejects the whole tracking list.
                        data.forEach {
                            val point = it.asJsonObject
                            tracking.add(LatLng(point["lat"].asDouble, point["lon"].asDouble))
                        }
                        eventCreator.trackingCoordinates = tracking
                        Log.d(TAG, "fillTracking() - id $eventId:\tResolved ${tracking.size} points.")
                        deferred.resolve(tracking)
                    } catch (e: Exception) {
                        Log.e(TAG, "fillTracking() - id $eventId:\t", e)
                        deferred.reject(e)
                    }
                }
                .fail {
                    Log.e(TAG, "fillTracking() - id $eventId:\t", it)
                    deferred.reject(it)
                }
        return deferred.promise
    }

    /**
     * Downloads the generation time of the image and copies it to the event.
     *
     * @return A [Promise] with the image's generation time.
     */
    private fun fillGenTime(): Promise<DateTime, Exception> {
        val eventId: Int = eventCreator.id

        val deferred = deferred<DateTime, Exception>()
        val call = RESTClient.ralvoLinClient.imageTime
        deferred.promise.success(GenTimeHandler(this))
        RESTClient.process(call)
                .success(GenTimeParseHandler(eventId, deferred, this))
                .fail {
                    Log.e(TAG, "fillGenTime() - id $eventId:\t", it)
                    deferred.reject(it)
                }
        return deferred.promise
    }

    /**
     * Fills the image's bounds and center.
     * @return A [Promise] with the image's bounds.
     */
    private fun fillImagePositions(): Promise<Tuple2<LatLng, LatLngBounds>, Exception> {
        val stringId = eventCreator.stringID
        val eventId = eventCreator.id

        // Download the event image position info (bounds)
        val deferred = deferred<Tuple2<LatLng, LatLngBounds>, Exception>()
        val call = RESTClient.persiannClient.getImagePosition("CCSstorms/extremes/event$stringId.txt")
        RESTClient.process(call)
                .success { text ->
                    try {
                        // The text holds at least four whitespace-separated numbers, read as two
                        // corner points: values[0], values[1] and then values[2], values[3]. Fewer
                        // values or a non-number throws and rejects.
                        val values = text.trim().split(Regex("\\s+")).map { it.toDouble() }
                        // LatLngBounds takes the south-west corner first and the north-east corner
                        // second.
                        val bounds = LatLngBounds(LatLng(values[0], values[1]), LatLng(values[2], values[3]))
                        eventCreator.imageBounds = bounds
                        eventCreator.imageCenter = bounds.center
                        deferred.resolve(Tuple2(bounds.center, bounds))
                    } catch (e: Exception) {
                        Log.e(TAG, "fillImagePositions() - id $eventId:\t", e)
                        deferred.reject(e)
                    }
                }
                .fail {
                    Log.e(TAG, "fillImagePositions() - id $eventId:\t", it)
                    deferred.reject(it)
                }
        return deferred.promise
    }

    /**
     * Downloads all extreme event info and extract the location of all current events
     *
     * @return A [Promise] of the geographic coordinates of all events, in list order.
     */
    fun getExtremeEventCoordinates(): Promise<List<LatLng>, Exception> {
        val deferred = deferred<List<LatLng>, Exception>()
        val call = RESTClient.ralvoLinClient.extremeEventInfo
        RESTClient.process(call)
                .success { json ->
                    json.map { e -> LatLng(e.asJsonObject["lat"].asDouble, e.asJsonObject["lon"].asDouble) }.also {
                        Log.d(TAG, "getExtremeEventCoordinates(): Resolved for ${it.size} coordinates.")
                        deferred.resolve(it)
                    }
                }
                .fail { deferred.reject(it) }
        return deferred.promise
    }

    /**
     * Downloads an extreme event image.
     *
     * @param uri The image URI.
     * @return A [Promise] for a Bitmap, or, if there was an error, an [Exception]
     */
    private fun downloadImage(uri: Uri): Promise<Bitmap, Exception> {
        val deferred = deferred<Bitmap, Exception>()

        GlideApp.with(activityMain)
                .asBitmap()
                .load(uri)
                .error(R.drawable.error)
                .also {
                    // Glide targets must be set on the main thread
                    activityMain.runOnUiThread {
                        it.into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                // Glide keeps this Bitmap cached; the event gets its own copy, as
                                // ExtremeEvent.deallocImages recycles it.
                                deferred.resolve(resource.copy(resource.config, false))
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                deferred.reject(Exception("Image download failed"))
                            }

                            // Only a copy is held on to here, so a cleared load needs no cleanup.
                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                    }
                }
        return deferred.promise
    }

    /**
     * Downloads an extreme event's animation frames.<br></br>
     * Uses Glide to download the frames as [Bitmap]s over the network.
     *
     * @param numImages The number of images that comprise the animation.
     * @param imgPrefix The string that each image filename must start with.
     * @return The a [Promise] with a list of [Bitmap]s of the totality of (downloaded,
     * cached) animation frames or otherwise, an [Exception].
     */
    private fun loadAnimatingImages(numImages: Int, imgPrefix: String): Promise<Array<Bitmap>, Exception> {
        val id = eventCreator.id
        val deferred = deferred<Array<Bitmap>, Exception>()

        if (numImages <= 0) {
            deferred.reject(EmptyException("There must be > 0 images in an extreme event."))
            Log.e(TAG, "loadAnimatingImages() - id $id: There were no images counted in the extreme event to load ")
            return deferred.promise
        }

        // Holds each frame as it finishes downloading.
        val images = arrayOfNulls<Bitmap?>(numImages)

        // Allow one worker per frame
        Kovenant.context {
            // This is a global Kovenant setting, so it applies to every task in the process, not
            // only this event's frames.
            workerContext.dispatcher {
                concurrentTasks = numImages
            }
        }

        // Create an list of promises (each image) and when all are complete, do something.
        val promises = Array<Promise<Any?, Exception>>(numImages) { i ->
            task {
                // The preference is read per frame, so a change made while frames download can mix
                // frames with and without the accumulation overlay.
                val isShowingAcc = Application.app.prefs.extremeEventAnimationType == PrefEnums.EEAnimationType.ACCUMULATION
                try {
                    // The task waits for its frame, so all() below succeeds only once every slot
                    // is filled. Each task writes only its own slot, so the frame order follows
                    // the index and not the finish order.
                    images[i] = downloadImage(createUri(true, imgPrefix, i, isShowingAcc)).get()
                    fragmentPanel.updateProgress(allImagesProgressVal / numImages)
                } catch (e: Exception) {
                    if (e is InterruptedIOException)
                        Log.d(TAG, "loadAnimatingImages() - id $id:\ttask cancelled.")
                    else
                        Log.e(TAG, "loadAnimatingImages() - id $id:\ttask failed", e)

                    // Fails the task, so all() below rejects deferred once.
                    throw e
                }
            }
        }

        all(*promises)
                .success {
                    Log.d(TAG, "loadAnimatingImages() - id $id:\tAll images loaded.")
                    @Suppress("UNCHECKED_CAST")
                    deferred.resolve(images as Array<Bitmap>)
                }
                .fail {
                    Log.e(TAG, "loadAnimatingImages() - id $id:\t", it)
                    deferred.reject(it)
                }
        return deferred.promise
    }

    /**
     * Downloads an extreme event's accumulation frame.
     *
     * @param numImages The number of images that comprise the animation.
     * @param imgPrefix The string that each image filename must start with.
     * @return The a [Promise] with the [Bitmap] of the accumulation frame, otherwise, an [Exception].
     */
    private fun loadAccImage(numImages: Int, imgPrefix: String): Promise<Bitmap, Exception> {
        val id = eventCreator.id
        val deferred = deferred<Bitmap, Exception>()

        try {
            // The accumulation frame is the last animation index, numImages - 1, always with the
            // "_acc" suffix. With numImages of 0 the index is -1.
            downloadImage(createUri(true, imgPrefix, numImages - 1, true))
                    .success {
                        fragmentPanel.updateProgress(accProgressVal)
                        Log.d(TAG, "loadAccImage() - id $id:\tLoaded Acc image.")
                        deferred.resolve(it)
                    }
                    .fail {
                        Log.e(TAG, "loadAccImage() - id $id:\t", it)
                        deferred.reject(it)
                    }
        } catch (e: Exception) {
            Log.e(TAG, "loadAccImage() - id $id: Unable to load Acc image", e)
            deferred.reject(e)
        }
        return deferred.promise

    }

    /**
     * Creates a URI for either acc or animating images, based on input parameters
     *
     * @param forAnimatingImages Whether the URI is for an animating image or for the accumulation image
     * @param imgPrefix          The prefix for all image files for this event
     * @param imgIndex           The animating image number (index)
     * @param isShowingAcc       Animating image with or without accumulation overlay
     * @return The created URI
     */
    @Throws(MalformedURLException::class)
    private fun createUri(forAnimatingImages: Boolean, imgPrefix: String, imgIndex: Int, isShowingAcc: Boolean?): Uri {
        val imgNumberStr = StringBuilder(imgIndex.toString())
        // Indices are zero-padded to at least two digits: 3 becomes "03", while 12 and 123 stay as
        // they are.
        while (imgNumberStr.length < 2)
            imgNumberStr.insert(0, "0")
        return try {
            if (forAnimatingImages) {
                // With isShowingAcc null or false the "_acc" suffix is left off; for example index
                // 3 with the accumulation overlay gives "<prefix>03_acc.gif".
                Uri.parse("$imgPrefix${imgNumberStr}${if (isShowingAcc != null && isShowingAcc) "_acc" else ""}.gif")
            } else {
                Uri.parse("$imgPrefix${imgNumberStr}_acc.gif")
            }
        } catch (e: MalformedURLException) {
            Log.e(TAG, "createUri(): URL() failed", e)
            throw e
        }
    }

    /**
     * Cancels any in progress promise
     * @return `true` if at least one promise was cancelled
     */
    internal fun cancelLoading(): Boolean {
        // The lateinit promises are only assigned once a download has started, so this guard keeps
        // them from being read before that.
        if (!isInUse) {
            Log.d(TAG, "cancelLoading():\tNot cancelling because the downloader is not in use")
            return false
        }

        var cancelled = false

        val eventId = eventCreator.id
        val e = CancellationException("Cancelling a download.")
        // Only unfinished promises are cancelled; a finished one is neither cancelled nor counted.
        if (!genTimePromise.isDone())
            if (Kovenant.cancel(genTimePromise, e)) {
                Log.i(TAG, "cancelLoading() - id $eventId:\tCancelled [genTimePromise]")
                cancelled = true
            } else
                Log.w(TAG, "cancelLoading() - id $eventId:\tUnable to cancel [genTimePromise]")
        if (!imagesPromise.isDone())
            if (Kovenant.cancel(imagesPromise, e)) {
                Log.i(TAG, "cancelLoading() - id $eventId:\tCancelled [imagesPromise]")
                cancelled = true
            } else
                Log.w(TAG, "cancelLoading() - id $eventId:\tUnable to cancel [imagesPromise]")
        if (!positionPromise.isDone())
            if (Kovenant.cancel(positionPromise, e)) {
                Log.i(TAG, "cancelLoading() - id $eventId:\tCancelled [positionPromise]")
                cancelled = true
            } else
                Log.w(TAG, "cancelLoading() - id $eventId:\tUnable to cancel [positionPromise]")
        if (!trackingPromise.isDone())
            if (Kovenant.cancel(trackingPromise, e)) {
                Log.i(TAG, "cancelLoading() - id $eventId:\tCancelled [trackingPromise]")
                cancelled = true
            } else
                Log.w(TAG, "cancelLoading() - id $eventId:\tUnable to cancel [trackingPromise]")

        // The reset runs whether or not any cancel worked, so the panel regains touch after every
        // cancel call.
        resetInstance()
        return cancelled
    }

    private fun resetInstance() {
        isInUse = false
        activityMain.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).isTouchEnabled = true
        Log.d(TAG, "resetInstance(): EE download instance was reset")
    }

    companion object {
        val TAG: String = ExtremeEventDownloader::class.java.simpleName

        /**
         * One instance per ActivityMain: a call with another activity (a recreated or a second
         * one) replaces it, so the views and Glide requests never use a gone activity.
         */
        private var instance: ExtremeEventDownloader? = null

        /**
         * A singleton getter
         * @param context The Activity used for the views and the Glide requests.
         */
        fun getInstance(context: ActivityMain): ExtremeEventDownloader {
            // The null check and assignment are not synchronized, so this getter assumes calls
            // from a single thread.
            if (instance?.activityMain !== context)
                instance = ExtremeEventDownloader(context)
            return instance!!
        }
    }
}
