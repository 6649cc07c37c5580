/*
 * Builds the panel for one extreme event as a two-page ViewPager, with the controls page at index
 * 0 and the info page at index 1. Both pages share the same pager and event. newInstance must set
 * the activity and the event before the view is created, because both are lateinit.
 */
package ralvolin.app.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import ralvolin.app.R
import ralvolin.app.activities.ActivityMain
import ralvolin.app.model.ExtremeEvent
import ralvolin.app.utils.PagerAdapter

class FragmentExtremeEventsPanel : Fragment() {

    companion object {
        val TAG: String = FragmentExtremeEventsPanel::class.java.simpleName

        fun newInstance(activityMain: ActivityMain, extremeEvent: ExtremeEvent): FragmentExtremeEventsPanel {
            val fragment = FragmentExtremeEventsPanel()
            fragment.extremeEvent = extremeEvent
            fragment.activityMain = activityMain
            return fragment
        }
    }

    private lateinit var activityMain: ActivityMain
    private lateinit var extremeEvent: ExtremeEvent

    /**
     * Assigned only in onCreateView, so reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragmentExtremeEventsControls: FragmentExtremeEventsControls

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Retain this fragment across configuration changes.
        retainInstance = true

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_extreme_events_panel, container, false)

        // Attach the pager view with it's adapter
        val pager: ViewPager = rootView.findViewById(R.id.extreme_event_pager)
        fragmentExtremeEventsControls = FragmentExtremeEventsControls.newInstance(activityMain, pager, extremeEvent)
        // The order of this list fixes the page indices, and the info page's button relies on the
        // controls page being at index 0.
        val pages = ArrayList<Fragment>()
        pages.add(fragmentExtremeEventsControls)
        pages.add(FragmentExtremeEventsInfo.newInstance(pager, extremeEvent))
        // childFragmentManager is used because the pages are nested inside this fragment.
        pager.adapter = PagerAdapter(childFragmentManager, pages)

        return rootView
    }
}
