/*
 * Hosts three tab fragments in R.id.container beneath a bottom bar of three clickable rows,
 * keeping one visible at a time. initView takes back any tab fragments the fragment manager
 * restored and makes sure the first tab's fragment exists. initStatusBarAndTab then turns on dark
 * status bar icons and adds that fragment if needed. Each select method runs one transaction:
 * resetTabs clears the styling, hideAllFragments hides every known fragment, then the chosen
 * fragment is shown or lazily created and added, and its row is styled as selected. Each row's
 * isSelected flag is the shared record of the current tab.
 */
package com.torrodex.ghbxds

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast

import androidx.fragment.app.FragmentTransaction

import com.gyf.immersionbar.ImmersionBar
import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.bnvhgf.TabTwoFragment
import com.torrodex.ghbxds.idoffg.TabThreeFragment
import com.torrodex.ghbxds.pleeds.TabOneFragment
import com.torrodex.ghbxds.xvzgds.BaseActivity
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    private val handler = Handler()
    // Stays null until its tab is first opened or it is found among restored fragments; the select
    // methods use null to choose between adding and showing.
    private var tabOneFragment: TabOneFragment? = null
    private var tabTwoFragment: TabTwoFragment? = null
    private var tabThreeFragment: TabThreeFragment? = null
    private var lastPosition = 0

    // Epoch millis of the back press that last showed the toast; 0 means none yet, so the first
    // press always gives the toast.
    private var lastBackPressTime: Long = 0

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("last_position", lastPosition)
    }

    // Puts all three rows into the unselected look (isSelected false, gray label, unselected
    // icon); each select method calls it before styling the chosen row.
    private fun resetTabs() {
        ll_one.isSelected = false
        ll_two.isSelected = false
        ll_three.isSelected = false
        tv_one.setTextColor(resources.getColor(R.color.tab_gray))
        tv_two.setTextColor(resources.getColor(R.color.tab_gray))
        tv_three.setTextColor(resources.getColor(R.color.tab_gray))
        iv_one.setImageResource(R.drawable.icon_gzt_unselected)
        iv_two.setImageResource(R.drawable.icon_rcd_unselected)
        iv_three.setImageResource(R.drawable.icon_wo_unselected)
    }

    // Only queues hide operations on the caller's transaction, skipping fragments never created;
    // nothing changes until the caller commits.
    private fun hideAllFragments(transaction: FragmentTransaction) {
        tabOneFragment?.let { transaction.hide(it) }
        tabTwoFragment?.let { transaction.hide(it) }
        tabThreeFragment?.let { transaction.hide(it) }
    }

    override fun initData() {
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView(savedInstanceState: Bundle?) {
        // After a recreation the fragment manager brings back the tab fragments it had, so they
        // are taken up again instead of being left untracked beside new ones.
        supportFragmentManager.fragments.forEach {
            // There is no else branch, so any other fragment in the manager is left alone.
            when (it) {
                is TabOneFragment -> tabOneFragment = it
                is TabTwoFragment -> tabTwoFragment = it
                is TabThreeFragment -> tabThreeFragment = it
            }
        }
        // Must be created before initStatusBarAndTab, which adds it with !! unless it was restored.
        if (tabOneFragment == null) {
            tabOneFragment = TabOneFragment()
        }

        initStatusBarAndTab()

        ll_one.setOnClickListener { selectOneTab(it) }
        ll_two.setOnClickListener { selectTwoTab(it) }
        ll_three.setOnClickListener { selectThreeTab(it) }
    }

    private fun initStatusBarAndTab() {
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()

        // A restored fragment is already attached, and the fragment manager rejects adding the
        // same fragment a second time.
        if (tabOneFragment!!.isAdded) return
        supportFragmentManager
            .beginTransaction()
            .add(R.id.container, tabOneFragment!!)
            .commit()
    }

    private fun selectOneTab(view: View) {
        // The row's isSelected flag marks the current tab, so a repeat click builds no
        // transaction.
        if (ll_one.isSelected) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        resetTabs()
        hideAllFragments(transaction)
        // The new fragment is stored in the field before it is added, so later switches show it
        // instead of adding another copy.
        tabOneFragment?.let {
            transaction.show(it)
        } ?: run {
            tabOneFragment = TabOneFragment()
            transaction.add(R.id.container, tabOneFragment!!)
        }
        tv_one.setTextColor(resources.getColor(R.color.fly_colorPrimary))
        iv_one.setImageResource(R.drawable.icon_gzt_selected)
        ll_one.isSelected = true
        // Hiding, showing or adding, and restyling all go into one commit, so the switch takes
        // effect as a single change.
        transaction.commit()
    }

    // Same steps as selectOneTab, applied to the second row and its fragment.
    private fun selectTwoTab(view: View) {
        if (ll_two.isSelected) {
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        resetTabs()
        hideAllFragments(transaction)
        tabTwoFragment?.let {
            transaction.show(it)
        } ?: run {
            tabTwoFragment = TabTwoFragment()
            transaction.add(R.id.container, tabTwoFragment!!)
        }
        tv_two.setTextColor(resources.getColor(R.color.fly_colorPrimary))
        iv_two.setImageResource(R.drawable.icon_rcd_selected)
        ll_two.isSelected = true
        transaction.commit()
    }

    // Same steps as selectOneTab, applied to the third row and its fragment.
    private fun selectThreeTab(view: View) {
        if (ll_three.isSelected) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        resetTabs()
        hideAllFragments(transaction)
        tabThreeFragment?.let {
            transaction.show(it)
        } ?: run {
            tabThreeFragment = TabThreeFragment()
            transaction.add(R.id.container, tabThreeFragment!!)
        }
        tv_three.setTextColor(resources.getColor(R.color.fly_colorPrimary))
        iv_three.setImageResource(R.drawable.icon_wo_selected)
        ll_three.isSelected = true
        transaction.commit()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        lastPosition = savedInstanceState.getInt("last_position")
    }

    // A second back press within two seconds closes the activity
    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // Example: last stamp 0, press at 10000 gives 10000 > 2000, so toast and stamp 10000; a
        // press at 11500 gives 1500 and finishes; a press at 12500 instead gives 2500, so it
        // toasts again and restamps.
        if (currentTime - lastBackPressTime > 2000) {

            Toast.makeText(this, "请再按一次退出程序", Toast.LENGTH_SHORT).show()
            lastBackPressTime = currentTime
        } else {

            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
    }
}
