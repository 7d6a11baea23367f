/*
 * Checks MainActivity's bottom tabs, its two-press exit and its progress dialog under Robolectric.
 * Tab fragments stay added and are only hidden or shown. Each test therefore finds them with
 * filterIsInstance and single(), which also fails if a tab was added twice.
 */
package com.torrodex.ghbxds

import android.widget.ImageView
import android.widget.TextView

import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.bnvhgf.TabTwoFragment
import com.torrodex.ghbxds.idoffg.TabThreeFragment
import com.torrodex.ghbxds.pleeds.TabOneFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensOnHomeSwitchesTabsAndClosesOnASecondBackPress() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragments = activity.supportFragmentManager
        val home = fragments.fragments.filterIsInstance<TabOneFragment>().single()
        assertTrue(home.isVisible)
        assertEquals("BMI", home.requireView().findViewById<TextView>(R.id.tv_bmi).text)

        // Switching hides the home fragment instead of removing it. The chosen tab takes the
        // primary colour and its selected icon, and the other tabs turn tab_gray.
        activity.click(R.id.ll_two)
        val notebook = fragments.fragments.filterIsInstance<TabTwoFragment>().single()
        assertTrue(notebook.isVisible && home.isHidden)
        assertEquals(activity.getColor(R.color.fly_colorPrimary), activity.findViewById<TextView>(R.id.tv_two).currentTextColor)
        assertEquals(activity.getColor(R.color.tab_gray), activity.findViewById<TextView>(R.id.tv_one).currentTextColor)
        assertEquals(R.drawable.icon_rcd_selected, shadowOf(activity.findViewById<ImageView>(R.id.iv_two).drawable).createdFromResId)

        activity.click(R.id.ll_three)
        val third = fragments.fragments.filterIsInstance<TabThreeFragment>().single()
        assertTrue(third.isVisible && notebook.isHidden && home.isHidden)
        assertEquals(R.drawable.icon_wo_selected, shadowOf(activity.findViewById<ImageView>(R.id.iv_three).drawable).createdFromResId)

        // The first back press only toasts; a second press right after finishes the activity.
        activity.onBackPressed()
        assertEquals("请再按一次退出程序", toast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRecreatedActivityTakesUpItsRestoredTabsInsteadOfAddingAnother() {
        // recreate destroys the activity and builds a new one from saved state, and the fragment
        // manager restores the tab fragments.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().click(R.id.ll_two)
        controller.recreate()
        val activity = controller.get()
        // filter keeps the fragment manager's order, so the pair reads home, then notebook.
        fun tabsShown() = activity.supportFragmentManager.fragments.filter { it is TabOneFragment || it is TabTwoFragment }.map { it.isVisible }
        // The restored notebook tab stays shown. A tap on home then switches those same fragments,
        // which is the proof that no new tab was added.
        assertEquals(listOf(false, true), tabsShown())
        activity.click(R.id.ll_one)
        assertEquals(listOf(true, false), tabsShown())
    }

    @Test
    fun backPressesMoreThanTwoSecondsApartOnlyShowTheToast() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressed()
        // MainActivity reads the wall clock, which the test cannot move
        Thread.sleep(2100)
        // 2100 ms clears the two-second window with a margin, so this press only toasts again; the
        // next press, made at once, finishes the activity.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun progressDialogShowsTheGivenMessage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ProgressDialogFragment.newInstance()
        // false is the cancelable flag, checked at the end of the test.
        dialog.showDialog(activity.supportFragmentManager, R.string.app_name, false)
        // showDialog commits a fragment transaction, which runs only when the main looper is
        // idled; until then the dialog has no view.
        idle()
        assertEquals(activity.getString(R.string.app_name), dialog.requireView().findViewById<TextView>(R.id.tvMessage).text)
        assertFalse(dialog.isCancelable)
    }
}
