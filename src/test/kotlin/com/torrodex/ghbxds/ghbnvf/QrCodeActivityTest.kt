/*
 * The tests drive QrCodeActivity in Robolectric, press generate, answer the save dialog, and read
 * the saved PNG back from the folder named after the app under the download directory, then decode
 * it to check the text it carries. savedFiles lists that folder. generateAndAnswer presses
 * generate and one button of the newest AlertDialog. saveAndDecode chains these, waits for the
 * file and checks the one MediaStore insert. Because single() is used on both the folder and the
 * recorded inserts, a save test fails if the folder or the resolver already holds anything when it
 * runs.
 */
package com.torrodex.ghbxds.ghbnvf

import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.click
import com.torrodex.ghbxds.decode
import com.torrodex.ghbxds.idleUntil
import com.torrodex.ghbxds.startFromHome
import com.torrodex.ghbxds.text
import com.torrodex.ghbxds.toast
import com.torrodex.ghbxds.type

import core.util.tools.getDownloadDir

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class QrCodeActivityTest {

    /**
     * listFiles() gives null while the folder does not exist yet, so orEmpty turns that into an
     * empty list and polling can start before the first save.
     */
    private fun QrCodeActivity.savedFiles() = File(getDownloadDir(), getString(R.string.app_name)).listFiles().orEmpty().toList()

    /**
     * The button is an AlertDialog constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE. The cast
     * fails when generate showed no dialog, for example when a required field only raised a toast.
     */
    private fun QrCodeActivity.generateAndAnswer(button: Int) {
        click(R.id.btn_generate)
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(button))
    }

    /** Saves through the activity and decodes the one saved file. */
    private fun QrCodeActivity.saveAndDecode(): String {
        generateAndAnswer(AlertDialog.BUTTON_POSITIVE)
        // The file only appears once the save completes, so the helper polls instead of reading
        // the folder at once.
        idleUntil { savedFiles().isNotEmpty() }
        val file = savedFiles().single()
        // Robolectric's shadow resolver records each insert, and single() requires the save to
        // register exactly one image.
        val insert = shadowOf(contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        // The registered display name has to match the name of the file written to disk.
        assertEquals(file.name, insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        return decode(BitmapFactory.decodeFile(file.path))
    }

    @Test
    fun savesTheTextQrCodeUnderTheAppsDownloadsFolder() {
        val qr = startFromHome<QrCodeActivity>(R.id.tv_qr_code)
        // Chinese, full-width punctuation and ASCII together check that non-ASCII text survives
        // the encode and decode round trip.
        qr.type(R.id.et_wenben, "你好，二维码 QR")
        assertEquals("你好，二维码 QR", qr.saveAndDecode())
    }

    /** Saves a WiFi code from the form after tapping the given buttons, and decodes it. */
    private fun savedWifiCode(title: String, password: String, vararg taps: Int): String {
        val qr = Robolectric.buildActivity(QrCodeActivity::class.java).setup().get()
        // The WiFi mode is chosen first, so taps such as rb_none act on the WiFi panel's
        // encryption choice.
        qr.click(R.id.rb_wifi)
        taps.forEach { qr.click(it) }
        qr.type(R.id.et_title, title)
        qr.type(R.id.et_password, password)
        return qr.saveAndDecode()
    }

    @Test
    fun wifiModeSavesTheWifiStringWithTheDefaultEncryption() {
        // No encryption button is tapped, so the T:WPA in the result shows that WPA is
        // preselected.
        assertEquals("WIFI:S:Home;T:WPA;P:abc123;;", savedWifiCode("Home", "abc123"))
    }

    @Test
    fun anOpenNetworkIsSavedWithoutAPassword() {
        // With rb_none the type becomes nopass and no P field is written, even though the password
        // field exists.
        assertEquals("WIFI:S:Cafe;T:nopass;;", savedWifiCode("Cafe", "", R.id.rb_none))
    }

    @Test
    fun cancellingTheSaveDialogWritesNothing() {
        val qr = Robolectric.buildActivity(QrCodeActivity::class.java).setup().get()
        qr.type(R.id.et_wenben, "text")
        qr.generateAndAnswer(AlertDialog.BUTTON_NEGATIVE)
        // A cancelled save leaves nothing to wait for, so a short sleep gives any stray background
        // write time to show up before the checks.
        Thread.sleep(200)
        assertTrue(qr.savedFiles().isEmpty())
        assertTrue(shadowOf(qr.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun eachModeShowsOnePanelAndAsksForItsRequiredFields() {
        val qr = Robolectric.buildActivity(QrCodeActivity::class.java).setup().get()
        val panels = listOf(R.id.ll_wenben, R.id.ll_wangzhi, R.id.ll_lianxiren, R.id.ll_wifi)
        // The panels that are VISIBLE right now; every mode should leave exactly one of them.
        fun shown() = panels.filter { qr.findViewById<View>(it).visibility == View.VISIBLE }
        fun generateGives(message: String) {
            qr.click(R.id.btn_generate)
            assertEquals(message, toast())
        }
        // In the starting text mode with nothing typed, generate only toasts and opens no dialog.
        generateGives("请输入文本")
        qr.type(R.id.et_wenben, "typed")
        qr.click(R.id.rb_link)
        assertEquals(listOf(R.id.ll_wangzhi), shown())
        // Switching to the link mode cleared the text typed into et_wenben before.
        assertEquals("", qr.text(R.id.et_wenben))
        generateGives("请输入网址")
        qr.click(R.id.rb_contact)
        assertEquals(listOf(R.id.ll_lianxiren), shown())
        // The contact checks run in order: the name message comes first, and once a name is typed
        // the phone message follows.
        generateGives("姓名")
        qr.type(R.id.et_name, "张三")
        generateGives("联系电话1")
        qr.click(R.id.rb_wifi)
        assertEquals(listOf(R.id.ll_wifi), shown())
        assertEquals("", qr.text(R.id.et_name))
        generateGives("名称")
        qr.type(R.id.et_title, "Home")
        // With a name and the default encryption, a password is still required.
        generateGives("密码")
        // None of the failed attempts above opened the save dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun wifiAndContactStringsFollowTheirFormats() {
        val qr = Robolectric.buildActivity(QrCodeActivity::class.java).setup().get()
        // Calls the generator directly at size 300. The result is nullable, hence !!.
        val wifi = { type: QrCodeActivity.EncryptionType, password: String -> decode(qr.generateWifiQrCode("Home", password, type, 300)!!) }
        assertEquals("WIFI:S:Home;T:WEP;P:abc123;;", wifi(QrCodeActivity.EncryptionType.WEP, "abc123"))
        assertEquals("WIFI:S:Home;T:WPA3;P:abc123;;", wifi(QrCodeActivity.EncryptionType.WPA3, "abc123"))
        // NONE drops the password even when one is passed in.
        assertEquals("WIFI:S:Home;T:nopass;;", wifi(QrCodeActivity.EncryptionType.NONE, "typed"))
        // A backslash goes before each ; : , and \ in the name and password, so "A;B" becomes A\;B
        // and p:w,\1 becomes p\:w\,\\1.
        assertEquals("""WIFI:S:A\;B;T:WPA;P:p\:w\,\\1;;""", decode(qr.generateWifiQrCode("A;B", """p:w,\1""", QrCodeActivity.EncryptionType.WPA, 300)!!))
        // Each contact field is written as a label, a colon, the value and a newline; the empty
        // second phone still gets its line.
        assertEquals("姓名:张三\n联系电话1:123\n联系电话2:\n", decode(qr.generateContactQrCode("张三", "123", "", 500)!!))
    }
}
