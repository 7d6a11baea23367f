// Stand-in for the outside key SDK: asks the stand-in barcode server (stubs/server) for the app key.
package com.ny.key

import android.os.Handler
import android.os.Looper

import java.net.URL
import java.net.URLEncoder

import kotlin.concurrent.thread

interface AccountCallBack {
    fun jishuInfro(key: String?)
}

object KeyInfro {
    /** The stand-in server on this machine; the same port as the string resource scan_api_url. */
    private const val SERVER_URL = "http://127.0.0.1:18089/"

    /**
     * Calls back on the main thread, and only when the server handed out a key.
     */
    fun getAcccount(app: String, flag: Boolean, name: String, callBack: AccountCallBack) {
        thread {
            val key = try {
                URL(SERVER_URL + "key?app=" + URLEncoder.encode(app, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8"))
                    .readText().trim()
            } catch (e: Exception) {
                ""
            }
            if (key.isNotEmpty()) {
                Handler(Looper.getMainLooper()).post { callBack.jishuInfro(key) }
            }
        }
    }
}
