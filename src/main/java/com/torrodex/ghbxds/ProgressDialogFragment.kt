/*
 * Shows a dialog_progress layout whose tvMessage text comes from a string resource. showDialog has
 * to come before the view is built: it stores the resource id and the cancelable flag, then shows
 * the dialog under a fixed tag. onViewCreated reads the stored id and falls back to
 * R.string.loading. Views looked up by id are cached and cleared in onDestroyView, so no reference
 * outlives its view.
 */
package com.torrodex.ghbxds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.hzxc.qr.ksewm.R

class ProgressDialogFragment : DialogFragment() {

    /**
     * Null until showDialog sets it; while it is null, the loading string is shown.
     */
    private var message: Int? = null
    private val viewCache = mutableMapOf<Int, View>()

    companion object {
        fun newInstance(): ProgressDialogFragment {
            return ProgressDialogFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.dialog_progress,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val message = getCachedView(R.id.tvMessage) as TextView
        message.text = getString(this.message ?: R.string.loading)
    }

    fun showDialog(
        fragmentManager: FragmentManager,
        @StringRes messageResId: Int,
        cancelable: Boolean
    ) {
        this.message = messageResId

        isCancelable = cancelable

        // Exceptions thrown by show are printed and swallowed, so the caller gets no sign that the
        // dialog did not appear.
        try {
            show(
                fragmentManager, "progressDialogFragment"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private fun clearViewCache() {
        viewCache.clear()
    }

    private fun getCachedView(id: Int): View? {
        // A cached view is returned first; otherwise the lookup runs on the root view and only a
        // found view is cached, so null results are never stored.
        return viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
