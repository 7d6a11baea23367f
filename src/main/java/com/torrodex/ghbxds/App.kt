/*
 * Puts the Application instance into a static field in onCreate. Reading context before that
 * throws, because the field is lateinit.
 */
package com.torrodex.ghbxds

import android.app.Application
import android.content.Context

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        /**
         * The application context that the helpers without a context of their own use.
         */
        lateinit var context: Context
    }
}
