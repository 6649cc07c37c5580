package ralvolin.app.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import ralvolin.app.R
import ralvolin.app.activities.ActivityMain
import ralvolin.app.model.ExtremeEvent
import ralvolin.app.utils.Application
import ralvolin.app.utils.ExtremeEventOverlayManager
import ralvolin.app.utils.PrefEnums
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat

/**
 * A simple [Fragment] subclass that provides user controls for the animation of its associated
 * [ExtremeEvent]
 *
 */
class FragmentExtremeEventsControls : Fragment() {

    private var activityMain: ActivityMain? = null
    private var extremeEvent: ExtremeEvent? = null
    private var pager: ViewPager? = null
    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_extreme_events_controls, container, false)

        // extremeEvent is set only through newInstance; a fragment built any other way fails here
        // on the !!.
        rootView.findViewById<TextView>(R.id.extreme_event_time_startView).text = extremeEvent!!.startDateTimeStr
        //an end time of 0 means the event has not ended yet
        val endTimeText = if (extremeEvent!!.endTime == 0) getString(R.string.extreme_event_ongoing) else extremeEvent!!.endDateTimeStr
        rootView.findViewById<TextView>(R.id.extreme_event_time_endView).text = endTimeText

        //deals with setting up the onClickListeners for the various buttons
        rootView.findViewById<ImageButton>(R.id.play_pause_button)
            .setOnClickListener { onPlayPauseButtonClicked() }

        rootView.findViewById<ImageButton>(R.id.forward_button)
            .setOnClickListener { adjustProgress(1) }

        rootView.findViewById<ImageButton>(R.id.back_button)
            .setOnClickListener { adjustProgress(-1) }

        rootView.findViewById<ImageButton>(R.id.to_extreme_event_info_button)
            .setOnClickListener { onPageSwitchClicked() }


        return rootView
    }

    /**
     * Updates the text on this fragment to display the time of the extreme event frame
     * at index [imageIndex] of the corresponding animation
     * @param imageIndex the index of the animation frame corresponding to the time to display
     */
    fun updateTimeString(imageIndex: Int) {
        val startEventTime: LocalDateTime
        val endEventTime: LocalDateTime
        // Accumulation frames all start at the event start and end 3 hours per frame later; other
        // modes use a sliding 3-hour window. Example: frame 2 with startTime 6 gives 12h to 15h in
        // sliding mode, and 6h to 15h in accumulation mode.
        when (Application.app.prefs.extremeEventAnimationType) {
            PrefEnums.EEAnimationType.ACCUMULATION -> {
                startEventTime = extremeEvent!!.dateGenerated
                    .plusHours(extremeEvent!!.startTime).toLocalDateTime()
                endEventTime = startEventTime.plusHours((imageIndex + 1) * 3)
            }
            else -> {
                startEventTime = extremeEvent!!.dateGenerated
                    .plusHours(extremeEvent!!.startTime + imageIndex * 3)
                    .toLocalDateTime()
                endEventTime = startEventTime.plusHours(3)
            }
        }

        // Hours 0, 10 to 12 and 22 to 23 print with two digits under "h"; other hours get a
        // literal leading 0, so "3 AM" shows as "03 AM".
        val dateTimeFormatterStartEvent =  if(isHourTwoDigits(startEventTime.hourOfDay)) DateTimeFormat.forPattern("MMM dd h a") else DateTimeFormat.forPattern("MMM dd 0h a")
        val dateTimeFormatterEndEvent = if(isHourTwoDigits(endEventTime.hourOfDay)) DateTimeFormat.forPattern("MMM dd h a") else DateTimeFormat.forPattern("MMM dd 0h a")
        val textDateTimeStart = startEventTime.toString(dateTimeFormatterStartEvent)
        val textDateTimeEnd = endEventTime.toString(dateTimeFormatterEndEvent)
        rootView.findViewById<TextView>(R.id.extreme_event_time_startView).text = textDateTimeStart
        rootView.findViewById<TextView>(R.id.extreme_event_time_endView).text = textDateTimeEnd
    }

    /**
     * Stops the animation, moves it by [frameChange] frames and changes the play / pause button
     * to reflect the name "play" if the button is currently selected.
     */
    private fun adjustProgress(frameChange: Int) {
        // Any manual step pauses playback first, so the frame change is not overwritten by the
        // running animation.
        val eventOverlayManager = ExtremeEventOverlayManager.getInstance(activityMain!!.fragmentMap)
        eventOverlayManager.stopEventAnimation()
        eventOverlayManager.changeEventImage(frameChange)
        // Only a button in the playing state needs its icon switched back to play.
        if (rootView.findViewById<ImageButton>(R.id.play_pause_button).isSelected) {
            //change the picture from a pause symbol to a play symbol
            rootView.findViewById<ImageButton>(R.id.play_pause_button)
                .setImageResource(R.drawable.resume_button)
        }
        // The selected flag records whether the animation is playing; the click handler reads it
        // to toggle.
        rootView.findViewById<ImageButton>(R.id.play_pause_button).isSelected = false
    }

    /**
     * Called whenever the play / pause button is selected; deals with playing / pausing
     * animation and changing the button appearance
     */
    private fun onPlayPauseButtonClicked() {
        val eventOverlayManager = ExtremeEventOverlayManager.getInstance(activityMain!!.fragmentMap)
        if (rootView.findViewById<ImageButton>(R.id.play_pause_button).isSelected) { //if playing, pause
            rootView.findViewById<ImageButton>(R.id.play_pause_button)
                .setImageResource(R.drawable.resume_button)
            eventOverlayManager.stopEventAnimation()
            rootView.findViewById<ImageButton>(R.id.play_pause_button).isSelected = false
        } else { //otherwise, resume playing
            rootView.findViewById<ImageButton>(R.id.play_pause_button)
                .setImageResource(R.drawable.pause)
            eventOverlayManager.startEventAnimation()
            rootView.findViewById<ImageButton>(R.id.play_pause_button).isSelected = true
        }
    }

    /**
     * Called whenever the About Event button is pressed. Switches the [ViewPager] to the page
     * with the event details
     */
    private fun onPageSwitchClicked() {
        // Page 1 of the pager holds the event info.
        pager?.setCurrentItem(1, true)
    }

    companion object { // newInstance constructor for creating fragment with arguments
        val TAG: String = FragmentExtremeEventsControls::class.java.simpleName

        /**
         * Instantiates a new Fragment Extreme Events Controls with the specified parameters
         * @param activityMain the activity this fragment will be associated with
         * @param pager the associated [ViewPager] with which the extreme event info is sitting
         * @param extremeEvent the [ExtremeEvent] corresponding to this object
         * @return a new Fragment Extreme Events Controls with the specified parameters
         */
        fun newInstance(
            activityMain: ActivityMain, pager: ViewPager,
            extremeEvent: ExtremeEvent
        ): FragmentExtremeEventsControls {
            val fragment = FragmentExtremeEventsControls()
            // These fields are set directly rather than through arguments, so they are lost when
            // the system recreates the fragment.
            fragment.activityMain = activityMain
            fragment.pager = pager
            fragment.extremeEvent = extremeEvent
            return fragment
        }
    }

    /**
     * The range includes 24, but LocalDateTime hours only go up to 23.
     */
    private fun isHourTwoDigits(hour: Int) : Boolean {
        return hour == 0 || hour in 10..12 || hour in 22..24
    }

}
