/*
 * Shared Robolectric helpers for the app's tests. They run the paused main looper, click, type
 * into and read views, reach the rows of lists, start a screen from the home tab and read a QR
 * code from a bitmap.
 */
package com.torrodex.ghbxds

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until done() holds, letting background threads work in between. */
fun idleUntil(done: () -> Boolean) {
    // 250 rounds with a 20 ms sleep make the 5 s named in the error. idle runs between sleeps, so
    // results that background threads post to the main thread get handled.
    repeat(250) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in 5 s")
}

/** Clicks a view the way a person does: later than any earlier click, then lets the posts run. */
fun click(view: View) {
    // Advancing the looper by a second also moves SystemClock. A click throttle such as
    // ClickDelegateFactory's 500 ms therefore never drops a click made here.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    view.performClick()
    // Runs whatever the click posted, such as dialog shows and fragment transactions.
    idle()
}

fun Activity.click(id: Int) = click(findViewById<View>(id))

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * Null when no toast has been shown.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** The row view at position in a list that is shown on screen. */
fun RecyclerView.row(position: Int): View {
    // Measuring and laying out at a fixed 720 by 2000 px makes the list create its row views. Only
    // rows that fit in that height get a holder, so the !! fails for any other position.
    measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 720, 2000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Launches the app, taps a home tab entry and starts the activity that it asks for. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> startFromHome(entryId: Int): T {
    // setup runs create, start and resume, so the home tab's entries exist for the click.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.click(entryId)
    // Robolectric only records the intent and launches nothing, so the target activity is built
    // here from that intent. The cast to T is unchecked, so the caller's type must match the
    // started activity.
    val intent = shadowOf(main).nextStartedActivity
    val activity = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(activity, intent).setup().get()
}

fun decode(bitmap: Bitmap): String {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // TRY_HARDER trades speed for a more thorough search, and decode throws NotFoundException when
    // no code is found.
    return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
}
