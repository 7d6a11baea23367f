/*
 * Shows a full-width dialog with a two-column grid of eight fixed pictures, lets the user select
 * at most one, and reports the chosen picture to a listener when Save is tapped. Each onResume
 * builds a new adapter and marks the remembered selection on it again. setupAdapter then loads the
 * pictures and installs the tap handler, which keeps selectedPositions, selectedIds and the
 * adapter's own marks in step. The two selection collections outlive each adapter and are cleared
 * on cancel and on destroy. showSafely adds the fragment through a transaction that tolerates
 * state loss.
 */
package com.torrodex.ghbxds.bnvhgf

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.util.tools.ClickDelegateFactory
import core.util.tools.ToastUtils
import app.notebook.data.model.Picture
import com.hzxc.qr.ksewm.R

/**
 * The Context comes from the caller and is used for the grid's layout manager instead of the
 * fragment's own context. A dialog that the fragment manager recreates has none and uses its own.
 */
class NotebookPictureDialog() : DialogFragment() {

    /**
     * Only this constructor sets appContext. A dialog made through the no-argument constructor
     * leaves it null.
     */
    constructor(_appContext: Context) : this() {
        appContext = _appContext
    }

    private var appContext: Context? = null
    /**
     * Save reads listener at the moment of the tap, so this can be called before or after the
     * dialog is shown.
     */
    fun setOnPictureSelectedListener(listener: OnPictureSelectedListener?) {
        this.listener = listener
    }

    fun getOnPictureSelectedListener(): OnPictureSelectedListener? {
        return listener
    }

    private var listener: OnPictureSelectedListener? = null
    /**
     * Replaced by a new instance on every onResume, and null until the first one.
     */
    private var adapter: NotebookPictureAdapter? = null

    /**
     * Each tap clears both selection collections before adding, so each holds at most one entry
     * and the two always change together.
     */
    private var selectedPositions: MutableMap<Int, Boolean> = LinkedHashMap<Int, Boolean>()
    /**
     * Holds the image resource id of the selected picture, and that id is what Save reports.
     */
    private val selectedIds: MutableList<Int> = ArrayList<Int>()
    /**
     * Eight fixed pictures in a two-column grid give four rows.
     */
    private val pictures: ArrayList<Picture> = arrayListOf(
        Picture(R.mipmap.notebook_picture_4),
        Picture(R.mipmap.notebook_picture_8),
        Picture(R.mipmap.notebook_picture_7),
        Picture(R.mipmap.notebook_picture_3),
        Picture(R.mipmap.notebook_picture_2),
        Picture(R.mipmap.notebook_picture_6),
        Picture(R.mipmap.notebook_picture_5),
        Picture(R.mipmap.notebook_picture_1)
    )

    /**
     * Needs the adapter built in onResume first. Before that, the safe calls do nothing and no
     * click listener is set.
     */
    fun setupAdapter() {
        adapter?.setNewInstance(pictures)
        // The handler's position indexes the adapter's data and is the same key stored in
        // selectedPositions.
        adapter?.setOnItemChildClickListener { adapter, view, position ->
            val picture = adapter.data[position] as Picture
            val viewId = view.id
            if (viewId == R.id.iv_notebook_picture) {
                // Tapping the selected picture again clears the selection; otherwise only this one is selected
                if (selectedPositions.containsKey(position)) {
                    selectedPositions.clear()
                    // The adapter's own marks are cleared as well, so they never disagree with the
                    // two collections.
                    this@NotebookPictureDialog.adapter!!.clearSelection()
                    selectedIds.clear()
                    // Only this item carried a mark, so redrawing it alone is enough.
                    adapter.notifyItemChanged(position)
                } else {
                    // For example, with row 2 selected, a tap on row 5 clears row 2's mark and
                    // sets selectedPositions to {5=true} and selectedIds to [row 5's imageRes]. A
                    // second tap on row 5 then empties both.
                    selectedPositions.clear()
                    this@NotebookPictureDialog.adapter!!.clearSelection()
                    selectedIds.clear()
                    selectedPositions[position] = true
                    // The resource id is kept rather than the row index, so Save can build a
                    // Picture without the adapter.
                    selectedIds.add(picture.imageRes)
                    this@NotebookPictureDialog.adapter!!.setSelected(position, true)
                    // The whole list is redrawn because an earlier mark on another row must also
                    // disappear.
                    adapter.notifyDataSetChanged()
                }
                // Save is enabled only while one picture is selected.
                requireView().findViewById<TextView>(R.id.tv_notebook_picture_save).isEnabled =
                    selectedIds.size > 0
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // Runs when the dialog is cancelled, for example by the back key or a touch outside. A
        // call to dismiss does not come here.
        super.onCancel(dialog)
        // onResume builds a fresh adapter, so only these two collections need clearing here.
        selectedPositions.clear()
        selectedIds.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect if it is called before the dialog is created, which is why it
        // sits in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.NotebookPictureDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain recycler_notebook_picture, rl_dismiss and
        // tv_notebook_picture_save, which onResume and the tap handler look up by id.
        return inflater.inflate(R.layout.dialog_notebook_picture, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        selectedPositions.clear()
        selectedIds.clear()
    }

    /**
     * Runs every time the dialog returns to the foreground. The adapter, grid and click handlers
     * are rebuilt each time, and the window is set to the full screen width.
     */
    override fun onResume() {
        super.onResume()
        val window = dialog?.window
        val activity = activity!!
        val displayMetrics = activity.resources.displayMetrics
        val lp = window!!.attributes
        // The width comes from the activity's display metrics, so on a screen 1080 pixels wide
        // lp.width is 1080.
        lp.width = displayMetrics.widthPixels
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Writing the attributes back to the window is the step that applies the new width and
        // height.
        window.attributes = lp
        adapter = NotebookPictureAdapter()
        // Registering the picture view is what lets the item child click listener in setupAdapter
        // receive its taps.
        adapter!!.addChildClickViewIds(R.id.iv_notebook_picture)
        // A picture selected before the rebuild is marked again on the new adapter.
        selectedPositions.keys.forEach { adapter!!.setSelected(it, true) }
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_notebook_picture)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = GridLayoutManager(appContext ?: requireContext(), 2, RecyclerView.VERTICAL, false)
        // A hidden fragment skips setupAdapter, so its new adapter stays empty and has no tap
        // handler until a later onResume while it is visible.
        if (!isHidden) {
            setupAdapter()
        }
        ClickDelegateFactory.bindClick(
            requireView().findViewById<RelativeLayout>(
                R.id.rl_dismiss
            ),
            object : ClickDelegateFactory.OnEventClickListener {
                override fun onEventClick() {
                    // Closing through dismiss does not reach onCancel, so the selection
                    // collections are not cleared at this point.
                    dismiss()
                }
            })
        ClickDelegateFactory.bindClick(
            requireView().findViewById<TextView>(
                R.id.tv_notebook_picture_save
            ), object : ClickDelegateFactory.OnEventClickListener {
                override fun onEventClick() {
                    // Reports only the single stored id. The dialog stays open afterwards, and
                    // nothing is reported when no listener is set.
                    if (selectedIds.size > 0) {
                        if (listener != null) {
                            // The reported Picture is rebuilt from the stored id. Because Picture
                            // is a data class, it compares equal to the grid's entry.
                            listener!!.onPictureSelected(Picture(selectedIds[0]))
                        }
                    } else {
                        ToastUtils.show("请选择图片")
                    }
                }
            })
    }

    /**
     * Called in place of show. The tag is handed unchanged to both findFragmentByTag and add,
     * including a null tag.
     */
    fun showSafely(fragmentManager: FragmentManager, tag: String?) {
        // Sets DialogFragment's internal show flags directly so the transaction can be committed allowing state loss
        try {
            // A missing or inaccessible field only prints a stack trace, and the show continues.
            val mDismissedField = DialogFragment::class.java.getDeclaredField("mDismissed")
            mDismissedField.isAccessible = true
            mDismissedField[this] = false
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        try {
            // This try is independent of the one above, so a failure there does not skip setting
            // this flag.
            val mShownByMeField = DialogFragment::class.java.getDeclaredField("mShownByMe")
            mShownByMeField.isAccessible = true
            mShownByMeField[this] = true
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        val transaction = fragmentManager.beginTransaction()
        // If a fragment already has this tag, that one is shown and this instance is never added.
        val fragment = fragmentManager.findFragmentByTag(tag)
        if (fragment != null) {
            transaction.show(fragment)
        } else {
            transaction.add(this, tag)
        }
        // This does not throw after the state has been saved, but the show can be lost when that
        // state is restored.
        transaction.commitAllowingStateLoss()
    }

    companion object Factory {
        /**
         * Goes through the secondary constructor, so appContext is set for the grid.
         */
        fun create(context: Context): NotebookPictureDialog {
            val fragment = NotebookPictureDialog(context)
            // Empty arguments.
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * The parameter is nullable, but this dialog only ever passes a non-null Picture.
     */
    interface OnPictureSelectedListener {
        fun onPictureSelected(picture: Picture?)
    }
}
