/*
 * initData checks the image-read permission for the running API level. It either loads the gallery
 * at once or requests the permission, and the grant callback loads afterwards. loadImages fills a
 * four-column ImageSelectAdapter with content URIs of the images. The decode button takes the
 * adapter's selected item and decodes its bitmap with ZXing. resultIntent then turns the Result
 * into the extras ScanResultActivity reads and starts that screen. A failure at any step shows a
 * toast and stops.
 */
package com.torrodex.ghbxds.mbnbmc

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.WifiParsedResult
import com.google.zxing.common.HybridBinarizer
import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.mbnbmc.bnvmcc.ScanResultActivity
import com.torrodex.ghbxds.mbnbmc.ukskdf.ImageSelectAdapter
import com.torrodex.ghbxds.xvzgds.BaseActivity

import core.media.model.album.model.ImageItem
import core.util.tools.ClickDelegateFactory
import core.util.tools.StatusBarUtils
import core.util.tools.ToastUtils

/**
 * Scans a code from a gallery image: the frame above (the camera is not wired), the gallery grid
 * below, and a button that decodes the selected image and opens the result screen.
 */
class ScanActivity : BaseActivity() {
    /**
     * From API 33, reading images needs READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE, so the
     * check picks the permission the running system grants.
     */
    private val imagePermission =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    /**
     * Both loadImages and decodeSelected use this, so it must be set in initView before either of
     * them runs.
     */
    private lateinit var adapter: ImageSelectAdapter

    override fun setLayoutId(): Int = R.layout.activity_scan

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setStatusBarPadding(this, findViewById<RelativeLayout>(R.id.rl_top))
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        adapter = ImageSelectAdapter(this)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_images)
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = adapter
        ClickDelegateFactory.bindClick(findViewById<TextView>(R.id.tv_decode), object : ClickDelegateFactory.OnEventClickListener {
            override fun onEventClick() {
                decodeSelected()
            }
        })
    }

    override fun initData() {
        if (ContextCompat.checkSelfPermission(this, imagePermission) == PackageManager.PERMISSION_GRANTED) {
            loadImages()
        } else {
            // Request code 1 is not checked in onRequestPermissionsResult, which acts on the first
            // result it receives.
            ActivityCompat.requestPermissions(this, arrayOf(imagePermission), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull copes with an empty result array, as after an interrupted request. A denial
        // loads nothing and leaves the grid empty.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            loadImages()
        }
    }

    /**
     * The gallery's images, newest first.
     */
    private fun loadImages() {
        val images = ArrayList<ImageItem>()
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Only the _ID column is read, and each image's URI is built from it. A null cursor skips
        // the loop and an empty list is set, and use closes the cursor even if the loop throws.
        contentResolver.query(uri, arrayOf(MediaStore.Images.Media._ID), null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")
            ?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    // For id 42, the stored string is EXTERNAL_CONTENT_URI with /42 appended.
                    images.add(ImageItem(id, ContentUris.withAppendedId(uri, id).toString()))
                }
            }
        adapter.setNewInstance(images)
    }

    private fun decodeSelected() {
        val item = adapter.getSelectedItem()
        if (item == null) {
            ToastUtils.show("请先选择一张图片")
            return
        }
        // imageUrl holds the content URI string built in loadImages, so parsing it gives back that
        // URI.
        val result = decode(Uri.parse(item.imageUrl))
        if (result == null) {
            ToastUtils.show("未识别到二维码或条形码")
            return
        }
        startActivity(resultIntent(result))
    }

    private fun decode(uri: Uri): Result? {
        // An exception while opening or decoding, a null stream, or a null bitmap from
        // BitmapFactory all end with a null result.
        val bitmap = try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return null
        // The full-size bitmap is copied with one int per pixel, so a 4000×3000 image fills
        // 12,000,000 ints.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // RGBLuminanceSource turns the ARGB pixels into the luminance values the ZXing readers
        // work on.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            // HybridBinarizer reduces the luminance to black and white, and TRY_HARDER asks for a
            // slower, more thorough search. MultiFormatReader tries each format it supports, and
            // any ReaderException becomes null.
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: ReaderException) {
            null
        }
    }

    /**
     * The extras ScanResultActivity reads: a WIFI: string gives wifi, an http or https link gives url, and
     * anything else txt, with isBar set for a one-dimensional barcode.
     */
    private fun resultIntent(result: Result): Intent {
        val text = result.text
        val intent = Intent(this, ScanResultActivity::class.java)
        // Only a WIFI: payload parses to a WifiParsedResult, so the as? cast gives null for every
        // other kind of result.
        val wifi = ResultParser.parseResult(result) as? WifiParsedResult
        if (wifi != null) {
            intent.putExtra("scan_type", "wifi")
                .putExtra("ssid", wifi.ssid)
                .putExtra("password", wifi.password)
                .putExtra("type", wifi.networkEncryption)
        } else if (text.startsWith("http://", true) || text.startsWith("https://", true)) {
            intent.putExtra("scan_type", "url").putExtra("scan_content", text)
        } else {
            // For example, a CODE_128 barcode reaches this branch with isBar true, while a QR code
            // holding plain text gets isBar false.
            intent.putExtra("scan_type", "txt")
                .putExtra("scan_content", text)
                .putExtra("isBar", result.barcodeFormat !in TWO_DIMENSIONAL_FORMATS)
        }
        return intent
    }

    companion object {
        /**
         * Any format outside this set counts as a one-dimensional barcode for isBar.
         */
        private val TWO_DIMENSIONAL_FORMATS = setOf(
            BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.PDF_417, BarcodeFormat.MAXICODE
        )
    }
}
