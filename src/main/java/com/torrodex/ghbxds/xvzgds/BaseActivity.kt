/*
 * Fixes the start order for subclasses: setLayoutId's layout is set first, so initView can find
 * its views, and initData runs last, once the views exist.
 */
package com.torrodex.ghbxds.xvzgds

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())
        initView(savedInstanceState)
        initData()
    }

    abstract fun setLayoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initData()
}
