/*
 * Lists the stored notebooks. Tapping a row, or the add button with a new blank NotebookBean,
 * opens AddNotebookActivity with this fragment as the NotebookChangeListener. The first view
 * creation and both callbacks reload the whole list from NotebookStore, so the screen always shows
 * whatever was last saved.
 */
package com.torrodex.ghbxds.bnvhgf

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.notebook.common.data.NotebookStore
import app.notebook.common.data.NotebookBean
import app.notebook.common.data.NotebookChangeListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hzxc.qr.ksewm.R

/**
 * The notebook tab: lists the stored notebooks, and reloads them whenever AddNotebookActivity
 * reports a change.
 */
class TabTwoFragment : Fragment(R.layout.fragment_tab_two), NotebookChangeListener {

    /**
     * Binds one row per NotebookBean. A notebook without a picture gets resource 0, which leaves
     * the row's image empty.
     */
    private val adapter = object : BaseQuickAdapter<NotebookBean, BaseViewHolder>(R.layout.item_notebook) {
        override fun convert(holder: BaseViewHolder, item: NotebookBean) {
            holder.setText(R.id.tv_notebook_title, item.title)
                .setText(R.id.tv_notebook_content, item.content)
                .setImageResource(R.id.iv_notebook_item_picture, item.picture?.imageRes ?: 0)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_notebook)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        // position indexes adapter.data, the list loaded by the most recent refresh.
        adapter.setOnItemClickListener { _, _, position ->
            AddNotebookActivity.launch(requireActivity(), adapter.data[position], this)
        }
        view.findViewById<ImageView>(R.id.iv_add_notebook).setOnClickListener {
            // A new bean has position 0, which marks a notebook that is not stored yet.
            AddNotebookActivity.launch(requireActivity(), NotebookBean(), this)
        }
        refresh()
    }

    override fun delete() {
        refresh()
    }

    override fun onNotebookChanged(type: String) {
        refresh()
    }

    private fun refresh() {
        // A fresh list read from the store replaces the adapter's data on every call, including
        // after a delete.
        adapter.setNewInstance(NotebookStore.getNotebooks())
    }
}
