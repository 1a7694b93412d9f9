/*
 * Feeds a pager a fixed number of pages, each a new PageFragment built from its index, with only
 * the visible page resumed.
 */
package app.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import content.ContentSource
import page.PageFragment

class LoaderPagerAdapter(
    val loader: ContentSource.Loader,
    manager: FragmentManager,
    private val pageCount: Int
) : FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = pageCount

    /**
     * Called only when the manager holds no fragment yet for this position.
     */
    override fun getItem(position: Int): Fragment = PageFragment.newInstance(position)
}
