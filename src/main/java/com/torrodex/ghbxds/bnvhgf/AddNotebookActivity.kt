/*
 * Edits one notebook entry in a form. The caller passes the NotebookBean and an optional change
 * listener through static fields set by launch, then starts the activity with an intent that
 * carries no extras. initData copies that bean into the title and content fields, the picture slot
 * and a position, and initView wires the back, picture, delete and save buttons. Saving writes the
 * form back onto the same bean, stores it through NotebookStore, notifies the listener and closes;
 * deleting removes the bean and calls the listener's delete. The picture preview follows the
 * picture field through updatePictureView.
 */
package com.torrodex.ghbxds.bnvhgf

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.xvzgds.BaseActivity
import app.notebook.common.data.DeleteNotebookDialog
import app.notebook.common.data.NotebookStore
import app.notebook.common.data.NotebookBean
import app.notebook.common.data.NotebookChangeListener
import app.notebook.data.model.Picture
import core.util.tools.ToastUtils
import core.util.tools.StatusBarUtils
import core.util.tools.ClickDelegateFactory
import core.util.tools.Prefs
import app.app.common.CommonUtils
import core.ad.helper.AdHelper

class AddNotebookActivity : BaseActivity() {
    private var title: String? = ""

    private var content: String? = ""

    private var position = 0

    /**
     * The chosen picture; null hides the preview and shows the add button instead.
     */
    private var picture: Picture? = null

    /**
     * Copied from the bean in initData and written back on save; nothing in this class changes it.
     */
    private var pictureIds: IntArray? = null

    /**
     * Created on the first showPictureDialog call and reused for later openings.
     */
    private var pictureDialog: NotebookPictureDialog? = null

    companion object Launcher {
        /**
         * Lives in the companion, so it is shared by every instance; a second launch replaces the
         * bean that an open editor will save or delete.
         */
        private var notebook: NotebookBean? = null

        private var changeListener: NotebookChangeListener? = null

        /**
         * Must run before the activity starts, because initData, save and delete read notebook
         * from here rather than from the intent.
         */
        fun launch(activity: Activity, notebook: NotebookBean, listener: NotebookChangeListener?) {
            this.notebook = notebook
            this.changeListener = listener
            val intent = Intent(activity, AddNotebookActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_add_notebook
    }

    override fun initData() {
        // A notebook with position 0 is a new one that gets the next free position
        val addNotebook = notebook?.position == 0
        if (addNotebook) {
            findViewById<ImageView>(R.id.iv_delete).visibility = View.INVISIBLE
            // Example: with an empty store the new notebook gets 1; if getMaxPosition returns 5,
            // it gets 6.
            position = if (NotebookStore.getNotebooks().size == 0) 1 else CommonUtils.getMaxPosition() + 1
            pictureIds = notebook?.pictureIds
        } else {
            findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
            position = notebook?.position ?: 0
            pictureIds = notebook?.pictureIds
            title = notebook?.title
            content = notebook?.content
            // An existing notebook without a picture falls back to a fixed mipmap picture so that
            // the preview shows something; a new notebook starts with none.
            picture = if (notebook?.picture == null)
                Picture(R.mipmap.notebook_picture_4) else notebook?.picture
            findViewById<NotebookEditText>(R.id.et_add_notebook_title).setText(title)
            findViewById<NotebookEditText>(R.id.et_add_notebook_content).setText(content)
            // Focus is cleared after filling so that neither field is left focused.
            findViewById<NotebookEditText>(R.id.et_add_notebook_title).clearFocus()
            findViewById<NotebookEditText>(R.id.et_add_notebook_content).clearFocus()
        }
        // Runs in both branches so the preview matches the picture field from the start.
        updatePictureView()
    }

    override fun initView(savedInstanceState: Bundle?) {

        val rl_add_notebook_top = findViewById<RelativeLayout>(R.id.rl_add_notebook_top)
        StatusBarUtils.setStatusBarPadding(this, rl_add_notebook_top)
        StatusBarUtils.setLightStatusBar(this, true)
        Prefs.put("isFirst8", true)

        ClickDelegateFactory.bindClick(findViewById<ImageView>(R.id.iv_add_notebook_back),
            object : ClickDelegateFactory.OnEventClickListener {
                override fun onEventClick() {
                    finish()
                }
            })

        ClickDelegateFactory.bindClick(findViewById<ImageView>(R.id.iv_notebook_picture_add),
            object : ClickDelegateFactory.OnEventClickListener {
                override fun onEventClick() {

                    // The picture dialog opens only in AdHelper's callback, after showAdThen.
                    AdHelper.showAdThen(this@AddNotebookActivity) {

                        showPictureDialog()
                    }
                }
            })

        ClickDelegateFactory.bindClick(findViewById<ImageView>(R.id.iv_delete),
            object : ClickDelegateFactory.OnEventClickListener {
                override fun onEventClick() {

                    AdHelper.showAdThen(this@AddNotebookActivity) {
                        val dialog = DeleteNotebookDialog(this@AddNotebookActivity)
                        dialog.setListener(object : DeleteNotebookDialog.OnEventClickListener {
                            override fun delete() {
                                // Relies on launch having supplied a bean; the delete icon is
                                // visible only for notebooks whose position is not 0.
                                NotebookStore.deleteNotebook(notebook!!)
                                changeListener?.delete()
                                finish()
                            }
                        })
                        dialog.show()
                    }
                }
            })

        val et_add_notebook_title = findViewById<NotebookEditText>(R.id.et_add_notebook_title)

        et_add_notebook_title.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Save is enabled only while both fields hold text, and this is rechecked after each
            // edit in either field.
            override fun afterTextChanged(s: Editable?) {
                val save = checkInput()
                findViewById<TextView>(R.id.tv_add_notebook_save).isEnabled = save
            }
        })

        val et_add_notebook_content = findViewById<NotebookEditText>(R.id.et_add_notebook_content)

        et_add_notebook_content.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val save = checkInput()
                findViewById<TextView>(R.id.tv_add_notebook_save).isEnabled = save
            }
        })

        ClickDelegateFactory.bindClick(findViewById<TextView>(R.id.tv_add_notebook_save),
            object : ClickDelegateFactory.OnEventClickListener {
                override fun onEventClick() {
                    // Each field is checked again on click, and the first empty one shows a toast
                    // and stops the save, because the enabled state is only updated after edits.
                    if (TextUtils.isEmpty(findViewById<NotebookEditText>(R.id.et_add_notebook_title).text.toString())) {
                        ToastUtils.show("请编辑云签标题")
                        return
                    }

                    if (TextUtils.isEmpty(findViewById<NotebookEditText>(R.id.et_add_notebook_content).text.toString())) {
                        ToastUtils.show("请编辑云签内容")
                        return
                    }

                    // On the main thread, which is where click callbacks arrive, runOnUiThread
                    // runs save immediately.
                    runOnUiThread {
                        save()
                    }
                }
            })

        ClickDelegateFactory.bindClick(findViewById<ImageView>(R.id.iv_notebook_picture_delete),
            object : ClickDelegateFactory.OnEventClickListener {
                override fun onEventClick() {
                    // Only the field is cleared; the bean keeps its old picture until save writes
                    // null into it.
                    picture = null
                    updatePictureView()
                }
            })

    }

    override fun onPause() {
        super.onPause()
        Prefs.put("isFirst", true)
        // A closing editor lets go of the calling screen's listener; this happens before that
        // screen resumes and can launch the next editor.
        if (isFinishing) changeListener = null
    }

    private fun save() {

        // The position goes to CommonUtils first; the listener later hears "add" for both new and
        // edited notebooks.
        CommonUtils.setPosition(position)

        // Safe calls skip a null bean without an error, but the listener is still notified and the
        // screen still closes.
        notebook?.position = position
        notebook?.pictureIds = pictureIds
        notebook?.title = findViewById<NotebookEditText>(R.id.et_add_notebook_title).text.toString()
        notebook?.content = findViewById<NotebookEditText>(R.id.et_add_notebook_content).text.toString()
        notebook?.picture = picture
        if (notebook != null) {
            NotebookStore.updateNotebook(notebook!!)
        }

        changeListener?.onNotebookChanged("add")

        finish()
    }

    private fun updatePictureView() {
        if(picture == null) {
            findViewById<ImageView>(R.id.iv_notebook_picture_show).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_notebook_picture_delete).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_notebook_picture_add).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_notebook_picture_show).setImageDrawable(null)
        } else {
            findViewById<ImageView>(R.id.iv_notebook_picture_show).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_notebook_picture_delete).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_notebook_picture_add).visibility = View.GONE
            // The preview draws the picture's imageRes as a resource.
            findViewById<ImageView>(R.id.iv_notebook_picture_show).setImageResource(picture!!.imageRes)
        }
    }

    private fun showPictureDialog() {
        // The listener is set again on each opening, so the callback always writes into this
        // activity's picture field.
        if (pictureDialog == null) {
            pictureDialog = NotebookPictureDialog.create(this)
        }
        pictureDialog!!.setOnPictureSelectedListener(object : NotebookPictureDialog.OnPictureSelectedListener {
            override fun onPictureSelected(picture: Picture?) {
                // The dialog is dismissed first; a null selection clears the preview in the same
                // way as the delete button.
                pictureDialog!!.dismiss()
                runOnUiThread {
                    this@AddNotebookActivity.picture = picture
                    updatePictureView()
                }
            }
        })

        // The dialog is not shown once the activity is finishing.
        if (!isFinishing) {
            pictureDialog!!.showSafely(supportFragmentManager, "notebookPictureDialog")
        }
    }

    /**
     * True only when both fields are non-empty; text made only of spaces still counts as input.
     */
    private fun checkInput(): Boolean {
        return (findViewById<NotebookEditText>(R.id.et_add_notebook_title).text.isNotEmpty()
                && findViewById<NotebookEditText>(R.id.et_add_notebook_content).text.isNotEmpty())
    }
}
