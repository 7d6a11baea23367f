/*
 * Gives the app's external Downloads folder as a File.
 */
package core.util.tools

import android.os.Environment

import com.torrodex.ghbxds.App

import java.io.File

/**
 * The app's own Downloads folder, which needs no storage permission.
 */
fun getDownloadDir(): File {
    // The !! turns a null result, which getExternalFilesDir gives when shared storage is
    // unavailable, into a NullPointerException.
    return App.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
}
