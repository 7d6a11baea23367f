/*
 * Builds MainActivity, lets its queued main-thread work finish, then draws the decor view into an
 * ARGB_8888 bitmap of the window's size and compresses it to PNG. The screen size comes from the
 * Config qualifiers: 360 by 640 dp at xhdpi, two pixels per dp, is 720 by 1280 px.
 */
package com.torrodex.ghbxds

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The host's part of the app's start (README): Robolectric plays the device, launches
 * MainActivity and writes a picture of its window to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Running pending main-thread work first lets layout settle; createBitmap throws for a
        // zero width or height.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/main.png")
        // The path is relative to the test run's working directory, and mkdirs creates the folder
        // if it is missing.
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality 100 has no effect; use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote " + file.absolutePath)
    }
}
