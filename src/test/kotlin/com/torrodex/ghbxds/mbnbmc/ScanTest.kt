/*
 * The tests cover scanning a code from the gallery. FakeMediaStore is registered under
 * MediaStore's authority, so ScanActivity's image list gets one id per file in the shared files
 * list. image() draws real QR or barcode PNGs with ZXing. Each test fills the list through
 * openScan, selects rows, presses decode and checks either the started Intent's extras or what
 * ScanResultActivity shows and copies. The files list is static, so it must be filled before the
 * activity starts and queries it.
 */
package com.torrodex.ghbxds.mbnbmc

import android.Manifest
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.click
import com.torrodex.ghbxds.mbnbmc.bnvmcc.ScanResultActivity
import com.torrodex.ghbxds.row
import com.torrodex.ghbxds.startFromHome
import com.torrodex.ghbxds.text
import com.torrodex.ghbxds.toast

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Stands in for the system's media store: image id i is the file at index i. */
class FakeMediaStore : ContentProvider() {
    /**
     * Returning true reports that the provider loaded.
     */
    override fun onCreate() = true

    /**
     * The uri, projection, selection and sort are all ignored. The result is always a single _ID
     * column holding 0 to size-1 in list order, so two files give ids 0 and 1.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(MediaStore.Images.Media._ID))
        files.indices.forEach { cursor.addRow(arrayOf<Any>(it.toLong())) }
        return cursor
    }

    /**
     * parseId reads the last path segment as the id, and the id is used as the list index; an id
     * past the end throws IndexOutOfBoundsException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt()], ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    /**
     * Writes change nothing: insert gives no uri, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * The test and the provider instance that Robolectric creates share only this static list.
         */
        val files = ArrayList<File>()
    }
}

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun galleryWithPermission() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    /**
     * A null text gives a plain white image with no code. Formats other than QR_CODE are drawn 400
     * by 200.
     */
    private fun image(text: String?, format: BarcodeFormat = BarcodeFormat.QR_CODE): File {
        val width = 400
        val height = if (format == BarcodeFormat.QR_CODE) 400 else 200
        val matrix = text?.let { MultiFormatWriter().encode(it, format, width, height) }
        // Pixel index it maps to x = it % width and y = it / width, so it = 401 with a width of
        // 400 is (1, 1); set matrix cells are black.
        val pixels = IntArray(width * height) { if (matrix?.get(it % width, it / width) == true) Color.BLACK else Color.WHITE }
        val file = File.createTempFile("image", ".png")
        // PNG is lossless, so the code decodes from exactly these pixels.
        file.outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun openScan(vararg images: File): ScanActivity {
        // clear drops images from an earlier call, so ids always start at 0 for the images passed
        // here.
        FakeMediaStore.files.apply { clear(); addAll(images) }
        return startFromHome(R.id.tv_scan)
    }

    private fun ScanActivity.check(position: Int): ImageView {
        click(findViewById<RecyclerView>(R.id.rv_images).row(position).findViewById<View>(R.id.iv_check))
        // The row is looked up again after the click, so the returned view shows the selection
        // state after it.
        return findViewById<RecyclerView>(R.id.rv_images).row(position).findViewById(R.id.iv_check)
    }

    private fun ScanActivity.decode(): Intent? {
        click(R.id.tv_decode)
        // Robolectric's nextStartedActivity removes the intent it returns and gives null when none
        // was started, so each call sees only what this decode started.
        return shadowOf(this).nextStartedActivity
    }

    /**
     * The !! fails when nothing has been copied.
     */
    private fun clipboardText() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun aQrImageFromTheGalleryOpensTheResultWithItsText() {
        val scan = openScan(image("hello scan"))
        // One click selects the row.
        assertTrue(scan.check(0).isSelected)
        val result = Robolectric.buildActivity(ScanResultActivity::class.java, scan.decode()).setup().get()
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.ly_txt).visibility)
        assertEquals("内容：hello scan", result.text(R.id.tv_txt))
        result.click(R.id.tv_copy_txt)
        assertEquals("hello scan", clipboardText())
        assertEquals("复制成功", toast())
    }

    @Test
    fun decodingNeedsOneSelectedImageWithACode() {
        val scan = openScan(image("first"), image(null))
        assertTrue(scan.check(0).isSelected)
        // A second click on the same row deselects it, leaving nothing selected, so decode starts
        // nothing.
        assertFalse(scan.check(0).isSelected)
        assertNull(scan.decode())
        assertEquals("请先选择一张图片", toast())
        scan.check(0)
        // Selecting row 1 clears row 0, so at most one image is selected.
        assertTrue(scan.check(1).isSelected)
        assertFalse(scan.findViewById<RecyclerView>(R.id.rv_images).row(0).findViewById<View>(R.id.iv_check).isSelected)
        // The selected image has no code, so no result screen opens.
        assertNull(scan.decode())
        assertEquals("未识别到二维码或条形码", toast())
    }

    @Test
    fun wifiUrlAndBarcodeImagesGiveTheirExtras() {
        val scan = openScan(image("WIFI:S:Home;T:WEP;P:abc123;;"), image("https://example.com/a"), image("6901234567892", BarcodeFormat.EAN_13))
        scan.check(0)
        val wifi = scan.decode()!!
        // The WIFI string is split into separate ssid, password and type extras.
        assertEquals(listOf("wifi", "Home", "abc123", "WEP"), listOf("scan_type", "ssid", "password", "type").map { wifi.getStringExtra(it) })
        scan.check(1)
        val url = scan.decode()!!
        assertEquals(listOf("url", "https://example.com/a"), listOf("scan_type", "scan_content").map { url.getStringExtra(it) })
        scan.check(2)
        val bar = scan.decode()!!
        // An EAN-13 code is passed as txt with isBar set, not as its own scan type.
        assertEquals(listOf("txt", "6901234567892"), listOf("scan_type", "scan_content").map { bar.getStringExtra(it) })
        assertTrue(bar.getBooleanExtra("isBar", false))
    }

    @Test
    fun theResultScreenShowsWifiAndUrlResults() {
        // These intents are built by hand, so ScanResultActivity is tested without a scan.
        val wifiIntent = Intent(app, ScanResultActivity::class.java).putExtra("scan_type", "wifi")
            .putExtra("ssid", "Home").putExtra("password", "abc123").putExtra("type", "WPA")
        val wifi = Robolectric.buildActivity(ScanResultActivity::class.java, wifiIntent).setup().get()
        assertEquals(listOf("名称：Home", "密码：abc123", "加密方式：WPA"), listOf(R.id.tv_wifi_name, R.id.tv_wifi_password, R.id.tv_wifi_way).map { wifi.text(it) })
        wifi.click(R.id.iv_copy_password)
        assertEquals("abc123", clipboardText())

        val urlIntent = Intent(app, ScanResultActivity::class.java).putExtra("scan_type", "url").putExtra("scan_content", "https://example.com")
        val url = Robolectric.buildActivity(ScanResultActivity::class.java, urlIntent).setup().get()
        assertEquals("网址：https://example.com", url.text(R.id.tv_url))
        assertEquals(View.GONE, url.findViewById<View>(R.id.ly_txt).visibility)
        url.click(R.id.tv_copy_url)
        assertEquals("https://example.com", clipboardText())
        url.click(R.id.tv_open_url)
        assertEquals(Uri.parse("https://example.com"), shadowOf(url).nextStartedActivity.data)
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when nothing
        // resolves the intent, so the second tap takes the failure path and toasts.
        shadowOf(app).checkActivities(true)
        url.click(R.id.tv_open_url)
        assertEquals("打开链接失败", toast())
    }
}
