/*
 * Fragment that only inflates fragment_tab_three and adds no behavior of its own.
 */
package com.torrodex.ghbxds.idoffg

import androidx.fragment.app.Fragment

import com.hzxc.qr.ksewm.R

class TabThreeFragment : Fragment(R.layout.fragment_tab_three)
