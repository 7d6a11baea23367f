/*
 * Covers the notebook tab end to end: adding, editing and deleting notes through
 * AddNotebookActivity, the picture chooser dialog, and what NotebookStore and the tab's list hold
 * afterwards. JUnit makes a new instance per test, so each test gets a fresh MainActivity from the
 * field. open reaches the editor the way a user does, through the add button or a list row.
 * Pictures are compared by the drawable resource id a view was created from.
 */
package com.torrodex.ghbxds.bnvhgf

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import app.app.common.CommonUtils
import app.notebook.common.data.NotebookStore
import app.notebook.common.data.NotebookBean
import app.notebook.data.model.Picture
import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.MainActivity
import com.torrodex.ghbxds.click
import com.torrodex.ghbxds.row
import com.torrodex.ghbxds.text
import com.torrodex.ghbxds.toast
import com.torrodex.ghbxds.type

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotebookTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun list() = main.findViewById<RecyclerView>(R.id.rv_notebook)

    /** Shows the notebook tab and taps a listed note, or the add button when position is null. */
    private fun open(position: Int?): AddNotebookActivity {
        main.click(R.id.ll_two)
        click(if (position == null) main.findViewById(R.id.iv_add_notebook) else list().row(position))
        // The recorded intent carries whatever the tab put in it, so the editor starts with the
        // same extras as in the app.
        return Robolectric.buildActivity(AddNotebookActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun AddNotebookActivity.pictureDialog(): NotebookPictureDialog {
        click(R.id.iv_notebook_picture_add)
        // The tag must match the one the editor shows the dialog under; otherwise the lookup gives
        // null and the cast throws.
        return supportFragmentManager.findFragmentByTag("notebookPictureDialog") as NotebookPictureDialog
    }

    private fun NotebookPictureDialog.row(position: Int) = requireView().findViewById<RecyclerView>(R.id.recycler_notebook_picture).row(position)

    /**
     * Taps the picture inside the row, not the row itself.
     */
    private fun NotebookPictureDialog.tap(position: Int) = click(row(position).findViewById<View>(R.id.iv_notebook_picture))

    private fun NotebookPictureDialog.save() = requireView().findViewById<TextView>(R.id.tv_notebook_picture_save)

    private fun View.shownResId(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    private fun AddNotebookActivity.picture() = window.decorView.shownResId(R.id.iv_notebook_picture_show)

    @Test
    fun addsANoteWithAPictureFromTheTab() {
        val add = open(null)
        // A new note has no delete button: it is INVISIBLE here and VISIBLE when a stored note is
        // opened.
        assertEquals(View.INVISIBLE, add.findViewById<View>(R.id.iv_delete).visibility)
        add.type(R.id.et_add_notebook_title, "买菜")
        add.type(R.id.et_add_notebook_content, "鸡蛋 牛奶")
        val dialog = add.pictureDialog()
        assertEquals(8, dialog.requireView().findViewById<RecyclerView>(R.id.recycler_notebook_picture).adapter!!.itemCount)
        dialog.tap(1)
        click(dialog.save())
        // The same id is asserted on screen and in the store below, so the shown and the saved
        // picture must agree. Once a picture is chosen, its add button is gone.
        assertEquals(2131492924, add.picture())
        assertEquals(View.GONE, add.findViewById<View>(R.id.iv_notebook_picture_add).visibility)
        add.click(R.id.tv_add_notebook_save)
        assertTrue(add.isFinishing)

        // single() needs the store to hold only this note, which takes position 1.
        val stored = NotebookStore.getNotebooks().single()
        assertEquals(listOf(1, "买菜", "鸡蛋 牛奶", Picture(2131492924)), listOf(stored.position, stored.title, stored.content, stored.picture))
        assertEquals("买菜", list().row(0).findViewById<TextView>(R.id.tv_notebook_title).text)
    }

    @Test
    fun editsAStoredNoteInPlace() {
        // Stores a note at position 3 with a null second argument. The editor then shows the
        // picture asserted below, and saving keeps position 3 with single() still true, so editing
        // replaces the note instead of adding one.
        NotebookStore.updateNotebook(NotebookBean(3, null, "旧标题", "内容"))
        val edit = open(0)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.iv_delete).visibility)
        assertEquals(listOf("旧标题", "内容"), listOf(edit.text(R.id.et_add_notebook_title), edit.text(R.id.et_add_notebook_content)))
        assertEquals(2131492919, edit.picture())
        edit.type(R.id.et_add_notebook_title, "新标题")
        edit.click(R.id.tv_add_notebook_save)

        val stored = NotebookStore.getNotebooks().single()
        assertEquals(listOf(3, "新标题", Picture(2131492919)), listOf(stored.position, stored.title, stored.picture))
        assertEquals("新标题", list().row(0).findViewById<TextView>(R.id.tv_notebook_title).text)
    }

    @Test
    fun deletesANoteAfterConfirming() {
        NotebookStore.updateNotebook(NotebookBean(1, null, "标题", "内容"))
        val edit = open(0)
        edit.click(R.id.iv_delete)
        // Only the positive button of the confirmation removes the note and closes the editor.
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(edit.isFinishing)
        assertTrue(NotebookStore.getNotebooks().isEmpty())
        assertEquals(0, list().adapter!!.itemCount)
    }

    @Test
    fun saveNeedsTitleAndContentAndANewNoteTakesTheNextPosition() {
        NotebookStore.updateNotebook(NotebookBean(2, null, "a", "b"))
        // The new position comes from this counter, not from the stored notes: with a note at 2
        // and the counter at 4, the new note gets 5 and the counter moves to 5.
        CommonUtils.setPosition(4)
        val add = open(null)
        val save = add.findViewById<TextView>(R.id.tv_add_notebook_save)
        // Save stays disabled until both title and content hold text, and turns off again when
        // either is cleared.
        assertFalse(save.isEnabled)
        add.type(R.id.et_add_notebook_title, "t")
        assertFalse(save.isEnabled)
        add.type(R.id.et_add_notebook_content, "c")
        assertTrue(save.isEnabled)
        add.type(R.id.et_add_notebook_title, "")
        assertFalse(save.isEnabled)
        // performClick calls the listener even on a disabled view, so these clicks reach the
        // checks behind the button: a missing title is reported, then a missing content.
        click(save)
        assertEquals("请编辑云签标题", toast())
        add.type(R.id.et_add_notebook_title, "t")
        add.type(R.id.et_add_notebook_content, "")
        click(save)
        assertEquals("请编辑云签内容", toast())
        add.type(R.id.et_add_notebook_content, "c")
        click(save)
        assertEquals(listOf(2, 5), NotebookStore.getNotebooks().map { it.position })
        assertEquals(5, CommonUtils.getMaxPosition())
    }

    @Test
    fun tappingTheSelectedPictureAgainClearsItAndDeleteRemovesTheChosenOne() {
        val add = open(null)
        val dialog = add.pictureDialog()
        dialog.tap(0)
        assertTrue(dialog.save().isEnabled)
        // A selected row shows a different mark drawable. Tapping it again clears the choice,
        // restores the mark and disables save, and save then only toasts.
        assertEquals(2131492872, dialog.row(0).shownResId(R.id.iv_notebook_picture_selected))
        dialog.tap(0)
        assertFalse(dialog.save().isEnabled)
        assertEquals(2131492871, dialog.row(0).shownResId(R.id.iv_notebook_picture_selected))
        click(dialog.save())
        assertEquals("请选择图片", toast())

        dialog.tap(2)
        click(dialog.save())
        assertEquals(2131492923, add.picture())
        // Deleting the picture hides it and brings the add button back.
        add.click(R.id.iv_notebook_picture_delete)
        assertEquals(View.GONE, add.findViewById<View>(R.id.iv_notebook_picture_show).visibility)
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.iv_notebook_picture_add).visibility)
    }

    @Test
    fun thePictureDialogKeepsItsMarkOverAPauseAndComesBackAfterARotation() {
        main.click(R.id.ll_two)
        click(main.findViewById(R.id.iv_add_notebook))
        val controller = Robolectric.buildActivity(AddNotebookActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val dialog = controller.get().pictureDialog()
        dialog.tap(3)
        // A pause and resume must not lose the marked row.
        controller.pause().resume()
        assertEquals(2131492872, dialog.row(3).shownResId(R.id.iv_notebook_picture_selected))
        // The dialog comes back from saved fragment state. It is looked up again because the old
        // reference belongs to the destroyed activity.
        controller.recreate()
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("notebookPictureDialog")!!.isVisible)
    }
}
