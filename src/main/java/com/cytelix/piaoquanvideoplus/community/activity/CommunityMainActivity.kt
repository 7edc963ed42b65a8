package com.cytelix.piaoquanvideoplus.community.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.UploadOptionsActivity
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.community.fragment.CommunityHomeFragment
import com.cytelix.piaoquanvideoplus.community.fragment.TabReClickListener
import com.cytelix.piaoquanvideoplus.community.widget.CommunityTabBar

/**
 * The community variant's main screen: the tab bar over the content of the current tab. Only tabs
 * with a screen switch the content.
 */
class CommunityMainActivity : BaseActivity(), CommunityTabBar.CommunityTabBarListener {

    var homeFragment: CommunityHomeFragment? = null
        private set

    var currentFragment: Fragment? = null
        private set

    /**
     * Badge counts per tab and source; a tab shows the sum of its sources.
     */
    private val tabCounts = mutableMapOf<Int, MutableMap<String, Int>>()

    private val tabBar get() = findViewById<CommunityTabBar>(R.id.community_tab_bar)

    override fun getLayoutId() = R.layout.activity_community_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabBar.setCommunityTabBarListener(this)
        homeFragment = (supportFragmentManager.findFragmentByTag(CommunityTabBar.COMMUNITY_TAB_HOME.toString())
                as? CommunityHomeFragment) ?: CommunityHomeFragment()
        goTab(CommunityTabBar.COMMUNITY_TAB_HOME)
    }

    private fun fragmentOf(tab: Int): Fragment? = when (tab) {
        CommunityTabBar.COMMUNITY_TAB_HOME -> homeFragment
        else -> null
    }

    fun goTab(tab: Int) {
        tabBar.selectTab(tab)
    }

    fun setTabCount(tab: Int, count: Int, source: String) {
        tabCounts.getOrPut(tab) { mutableMapOf() }[source] = count
        tabBar.setTabCount(tab, tabCounts.getValue(tab).values.sum())
    }

    /**
     * The tab selected before the publish tab, selected again when the creation sheet opens.
     */
    private var lastTab = CommunityTabBar.COMMUNITY_TAB_HOME

    override fun onTabClick(tabIndex: Int) {
        if (tabIndex == CommunityTabBar.COMMUNITY_TAB_PUBLISH) {
            startActivity(Intent(this, UploadOptionsActivity::class.java))
            tabBar.selectTab(lastTab)
            return
        }
        lastTab = tabIndex
        val fragment = fragmentOf(tabIndex) ?: return
        if (fragment === currentFragment) return
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let { transaction.hide(it) }
        if (fragment.isAdded) transaction.show(fragment)
        else transaction.add(R.id.community_main_container, fragment, tabIndex.toString())
        transaction.commitNowAllowingStateLoss()
        currentFragment = fragment
    }

    override fun onTabClickRepeat(tabIndex: Int) {
        (fragmentOf(tabIndex) as? TabReClickListener)?.onTabReClick()
    }
}
