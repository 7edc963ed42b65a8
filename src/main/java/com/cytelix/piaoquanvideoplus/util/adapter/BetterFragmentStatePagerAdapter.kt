/*
 * Lets a pager's owner reach the fragment shown at a position. instantiateItem records each
 * fragment the state adapter returns, keyed by position, and destroyItem drops that entry before
 * the base class tears the page down. Subclasses only supply createFragment and pageCount, which
 * getItem and getCount forward to.
 */
package com.cytelix.piaoquanvideoplus.util.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * A state pager adapter that remembers the fragment of each live page.
 */
abstract class BetterFragmentStatePagerAdapter(fm: FragmentManager?) :
    FragmentStatePagerAdapter(fm!!, BEHAVIOR_SET_USER_VISIBLE_HINT) {
    /**
     * Holds only pages the pager currently keeps alive; positions outside that window have no
     * entry.
     */
    private val registeredFragments = SparseArray<Fragment>()

    abstract fun createFragment(position: Int): Fragment

    abstract fun pageCount(): Int

    override fun getItem(position: Int): Fragment = createFragment(position)

    override fun getCount(): Int = pageCount()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    /**
     * Null for a position not currently instantiated, such as a page scrolled far enough away to
     * be destroyed.
     */
    fun getRegisteredFragment(position: Int): Fragment? = registeredFragments.get(position)
}
