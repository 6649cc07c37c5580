package ralvolin.app.utils

import android.app.Fragment
import android.app.FragmentManager
import androidx.legacy.app.FragmentPagerAdapter

/**
 * Shows a fixed list of framework fragments as the pages of a ViewPager.
 */
class PagerAdapter(fm: FragmentManager, private val fragments: List<Fragment>) : FragmentPagerAdapter(fm) {

    /**
     * Returns the given instances themselves. The position must be below fragments.size.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
