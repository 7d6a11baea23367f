/*
 * Makes each entry on the home tab open its own tool screen. onViewCreated passes every entry id
 * and target activity to openOnClick, which sets a click listener that starts that activity with
 * an explicit intent; nothing is kept between clicks.
 */
package com.torrodex.ghbxds.pleeds

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import app.bmi.BmiActivity
import app.bmi.BmrActivity
import app.bmi.HeightCalcActivity
import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.ghbnvf.QrCodeActivity
import com.torrodex.ghbxds.mbnbmc.ScanActivity

/**
 * The home tab: one entry for each tool.
 */
class TabOneFragment : Fragment(R.layout.fragment_tab_one) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        openOnClick(view, R.id.tv_scan, ScanActivity::class.java)
        openOnClick(view, R.id.tv_qr_code, QrCodeActivity::class.java)
        openOnClick(view, R.id.tv_bmi, BmiActivity::class.java)
        openOnClick(view, R.id.tv_bmr, BmrActivity::class.java)
        openOnClick(view, R.id.tv_height, HeightCalcActivity::class.java)
    }

    /**
     * requireContext is read inside the listener, at click time. If entryId is not in the layout,
     * findViewById gives null and the setOnClickListener call throws.
     */
    private fun openOnClick(view: View, entryId: Int, activity: Class<out Activity>) {
        view.findViewById<View>(entryId).setOnClickListener {
            startActivity(Intent(requireContext(), activity))
        }
    }
}
