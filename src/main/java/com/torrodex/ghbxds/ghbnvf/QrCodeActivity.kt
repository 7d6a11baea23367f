/*
 * Turns text, a link, a contact or Wi-Fi details typed on one screen into a QR code bitmap and
 * offers to save it. A radio group sets mode. Mode picks which input panel is visible, and
 * onGenerateClick uses it to choose the checks to run and the encoder to call. Text and link go
 * straight to generateQrCode, while contact and Wi-Fi first build a payload string. Each
 * successful branch ends in saveToGallery, whose dialog leads to saveBitmap, which writes a PNG
 * file and registers it with MediaStore. A bitmap is recycled once it is saved, or when the dialog
 * asks for it.
 */
package com.torrodex.ghbxds.ghbnvf

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.xvzgds.BaseActivity

import java.io.File
import java.io.FileOutputStream

import core.ad.helper.AdHelper
import core.ext.activity.ioDispatcher
import core.ext.activity.runInBackground
import core.ui.widget.dialog.SaveQrCodeDialog
import core.util.tools.Prefs
import core.util.tools.StatusBarUtils
import android.text.TextUtils
import core.util.tools.ToastUtils
import core.util.tools.getDownloadDir

/**
 * 二维码生成界面
 */
class QrCodeActivity : BaseActivity() {

    /**
     * 加密方式
     */
    enum class EncryptionType {
        NONE,  // 无加密
        WEP,   // WEP
        WPA,   // WPA
        WPA3
    }

    // 当前生成类型：1 文本，2 网址，3 联系人，4 WiFi
    private var mode = 1

    val type = 1


    /**
     * 生成 WiFi 二维码
     * @param ssid WiFi 名称
     * @param password WiFi 密码
     * @param encryptionType 加密方式 (WEP/WPA/nopass)
     * @param size 二维码尺寸（像素）
     * @return Bitmap 二维码图片
     */
    fun generateWifiQrCode(
        ssid: String,
        password: String,
        encryptionType: EncryptionType,
        size: Int
    ): Bitmap? {

        // 构建 WiFi 连接字符串
        val sb = StringBuilder()
        // Builds a string such as WIFI:S:Home;T:WPA;P:abc123;; and, with no password,
        // WIFI:S:Open;T:nopass;; where the final ";" makes the closing ";;". A backslash,
        // semicolon, comma, colon or quote in the name or password is escaped with a backslash.
        val escape = { text: String -> text.replace(Regex("""[\\;,:"]""")) { "\\" + it.value } }
        sb.append("WIFI:")

        // SSID
        sb.append("S:")
        sb.append(escape(ssid))
        sb.append(";")

        // 加密类型
        sb.append("T:")
        // NONE maps to the token "nopass" rather than an empty value, which is how the Wi-Fi QR
        // format marks an open network.
        val e = when (encryptionType) {
            EncryptionType.WPA -> "WPA"
            EncryptionType.WEP -> "WEP"
            EncryptionType.WPA3 -> "WPA3"
            EncryptionType.NONE -> "nopass"
        }
        sb.append(e)
        sb.append(";")

        // 密码 (无密码或无加密时留空)
        if (password.isNotEmpty() && encryptionType != EncryptionType.NONE) {
            sb.append("P:")
            sb.append(escape(password))
            sb.append(";")
        }

        // 结束标记
        sb.append(";")

        val wifiString = sb.toString()


        // 生成二维码
        return generateQrCode(wifiString, size)

    }

    /**
     * Sets up the screen: a banner in fy_genertate, status-bar padding and light icons on rl_top,
     * then the back, type and generate listeners.
     */
    override fun initView(savedInstanceState: Bundle?) {

        // This runs every time the screen is built. Nothing in this class reads the key back.
        Prefs.put("isFirst1", true)

        val fyGenertate = findViewById<FrameLayout>(R.id.fy_genertate)
        AdHelper.loadBanner(this, fyGenertate)

        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        StatusBarUtils.setStatusBarPadding(this, rlTop)
        StatusBarUtils.setLightStatusBar(this, true)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackClick(it) }

        findViewById<RadioGroup>(R.id.rg_type).setOnCheckedChangeListener { group, checkedId ->
            onTypeChanged(group, checkedId)
        }

        findViewById<TextView>(R.id.btn_generate).setOnClickListener { onGenerateClick(it) }
    }

    override fun onPause() {
        super.onPause()
        // Runs whenever the screen leaves the foreground. It writes a different key from the one
        // set in initView.
        Prefs.put("isFirst", true)
    }

    /**
     * Checks the fields the current mode needs first. A missing field shows a toast naming it and
     * returns before any bitmap is made. Once the checks pass, the same mode picks the encoder.
     */
    private fun onGenerateClick(v: View) {

        if (mode == 1) {
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_wenben).text.toString())) {

                ToastUtils.show("请输入文本")
                return

            }
        } else if (mode == 2) {
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_wangzhi).text.toString())) {

                ToastUtils.show("请输入网址")
                return

            }
        } else if (mode == 3) {

            if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_name).text.toString())) {

                ToastUtils.show("姓名")
                return

            }

            if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_contact_one).text.toString())) {

                ToastUtils.show("联系电话1")
                return

            }

        } else if (mode == 4) {

            if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_title).text.toString())) {

                ToastUtils.show("名称")
                return

            }
            // An open network needs no password.
            if (findViewById<RadioGroup>(R.id.rg_encryption).checkedRadioButtonId != R.id.rb_none &&
                TextUtils.isEmpty(findViewById<EditText>(R.id.et_password).text.toString())) {

                ToastUtils.show("密码")
                return

            }
        }

        // Text, link and contact are drawn at 500 pixels per side. A null result, meaning encoding
        // failed, skips the save dialog.
        when (mode) {

            1 -> {

                val generateQrCode = generateQrCode(findViewById<EditText>(R.id.et_wenben).text.toString(), 500)
                if (generateQrCode != null) {
                    saveToGallery(generateQrCode, this)
                }

            }

            2 -> {

                val generateQrCode = generateQrCode(findViewById<EditText>(R.id.et_wangzhi).text.toString(), 500)
                if (generateQrCode != null) {
                    saveToGallery(generateQrCode, this)
                }

            }

            3 -> {

                // The second phone number is never checked, so it may be empty. Its line then ends
                // right after its label.
                val generateQrCode = generateContactQrCode(
                    findViewById<EditText>(R.id.et_name).text.toString(),
                    findViewById<EditText>(R.id.et_contact_one).text.toString(),
                    findViewById<EditText>(R.id.et_contact_two).text.toString(), 500
                )

                if (generateQrCode != null) {
                    saveToGallery(generateQrCode, this)
                }

            }

            4 -> {

                // Starts at NONE, so if no encryption button is checked, the network is encoded as
                // open. In that case the check above still asks for a password, because -1 is not
                // rb_none.
                var encry = EncryptionType.NONE

                when (findViewById<RadioGroup>(R.id.rg_encryption).checkedRadioButtonId) {
                    R.id.rb_none -> {
                        encry = EncryptionType.NONE
                    }
                    R.id.rb_wap -> {
                        encry = EncryptionType.WPA
                    }
                    R.id.rb_wep -> {
                        encry = EncryptionType.WEP
                    }
                }

                // The Wi-Fi code is drawn at 100 pixels per side, not the 500 used by the other
                // modes.
                val generateQrCode = generateWifiQrCode(
                    findViewById<EditText>(R.id.et_title).text.toString(),
                    findViewById<EditText>(R.id.et_password).text.toString(), encry, 100
                )

                if (generateQrCode != null) {
                    saveToGallery(generateQrCode, this)
                }

            }
        }
    }

    /**
     * Created on the first save and reused for later ones, so only one dialog instance exists per
     * activity.
     */
    private var saveDialog: SaveQrCodeDialog? = null

    /**
     * Wraps its work in runOnUiThread, so it can be called from any thread. The dialog and its
     * listener are always touched on the main thread.
     */
    fun saveToGallery(bitmap: Bitmap, context: Context) {
        runOnUiThread {
            if (saveDialog == null) {
                saveDialog = SaveQrCodeDialog(this)
            }
            // The listener is replaced on every call, so its callbacks always point at the bitmap
            // from the latest generate click.
            saveDialog?.setListener(object : SaveQrCodeDialog.Listener {
                override fun onShowResult() {
                    // The work goes to runInBackground on the IO dispatcher, but its body posts
                    // saveBitmap back to the main thread. The file and MediaStore writes therefore
                    // run on the UI thread.
                    this@QrCodeActivity.runInBackground(
                        dispatcher = ioDispatcher(),
                        times = 2,
                        processCode = {
                            runOnUiThread {
                                saveBitmap(bitmap)
                            }
                        }
                    )
                }

                override fun onRecycle() {
                    // Frees the bitmap's pixels. After this, the bitmap can no longer be
                    // compressed or drawn.
                    bitmap.recycle()
                }

            })
            // Android refuses to show a dialog on the window of an activity that is finishing or
            // destroyed, so the dialog is shown only while this one is alive.
            if (!isFinishing && !isDestroyed) {
                saveDialog?.show()
            }
        }

    }

    private fun onBackClick(v: View) {
        finish()
    }

    /**
     * Each branch hides every panel, shows its own and moves focus to its first field. It also
     * empties the other panels' fields, so input from another type is not kept. Text, link and
     * contact set the encryption choice back to rb_wap; the Wi-Fi branch leaves it as it is.
     */
    private fun onTypeChanged(group: RadioGroup, checkedId: Int) {

        fun reset() {
            findViewById<LinearLayout>(R.id.ll_wenben).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_wangzhi).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_lianxiren).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_wifi).visibility = View.GONE
        }

        // The checked-change callback already runs on the main thread, so this block runs at once
        // rather than being queued.
        runOnUiThread {
            when (checkedId) {
                R.id.rb_text -> {

                    mode = 1

                    reset()

                    findViewById<LinearLayout>(R.id.ll_wenben).visibility = View.VISIBLE

                    findViewById<EditText>(R.id.et_wenben).requestFocus()

                    // Puts the cursor after the last character, so typing carries on at the end of
                    // any text still in the field.
                    findViewById<EditText>(R.id.et_wenben)
                        .setSelection(findViewById<EditText>(R.id.et_wenben).text.toString().length)

                    findViewById<EditText>(R.id.et_wangzhi).setText("")
                    findViewById<EditText>(R.id.et_name).setText("")
                    findViewById<EditText>(R.id.et_contact_one).setText("")
                    findViewById<EditText>(R.id.et_contact_two).setText("")
                    findViewById<EditText>(R.id.et_title).setText("")
                    findViewById<EditText>(R.id.et_password).setText("")
                    findViewById<RadioButton>(R.id.rb_wap).isChecked = true
                }

                R.id.rb_link -> {

                    mode = 2
                    reset()

                    findViewById<LinearLayout>(R.id.ll_wangzhi).visibility = View.VISIBLE

                    findViewById<EditText>(R.id.et_wenben).setText("")

                    findViewById<EditText>(R.id.et_wangzhi).requestFocus()

                    findViewById<EditText>(R.id.et_wangzhi)
                        .setSelection(findViewById<EditText>(R.id.et_wangzhi).text.toString().length)

                    findViewById<EditText>(R.id.et_name).setText("")
                    findViewById<EditText>(R.id.et_contact_one).setText("")
                    findViewById<EditText>(R.id.et_contact_two).setText("")
                    findViewById<EditText>(R.id.et_title).setText("")
                    findViewById<EditText>(R.id.et_password).setText("")
                    findViewById<RadioButton>(R.id.rb_wap).isChecked = true

                }

                R.id.rb_contact -> {

                    mode = 3
                    reset()

                    findViewById<LinearLayout>(R.id.ll_lianxiren).visibility = View.VISIBLE

                    findViewById<EditText>(R.id.et_wenben).setText("")
                    findViewById<EditText>(R.id.et_wangzhi).setText("")

                    findViewById<EditText>(R.id.et_name).requestFocus()

                    findViewById<EditText>(R.id.et_name)
                        .setSelection(findViewById<EditText>(R.id.et_name).text.toString().length)

                    findViewById<EditText>(R.id.et_title).setText("")
                    findViewById<EditText>(R.id.et_password).setText("")
                    findViewById<RadioButton>(R.id.rb_wap).isChecked = true

                }

                R.id.rb_wifi -> {

                    mode = 4
                    reset()

                    findViewById<LinearLayout>(R.id.ll_wifi).visibility = View.VISIBLE

                    findViewById<EditText>(R.id.et_wenben).setText("")
                    findViewById<EditText>(R.id.et_wangzhi).setText("")
                    findViewById<EditText>(R.id.et_name).setText("")
                    findViewById<EditText>(R.id.et_contact_one).setText("")
                    findViewById<EditText>(R.id.et_contact_two).setText("")

                    findViewById<EditText>(R.id.et_title).requestFocus()

                    findViewById<EditText>(R.id.et_title)
                        .setSelection(findViewById<EditText>(R.id.et_title).text.toString().length)
                }
            }
        }
    }

    override fun setLayoutId() = R.layout.activity_qr_code
    override fun initData() {
    }


    /**
     * 生成二维码 Bitmap
     * @param content 二维码内容
     * @param bgColor 背景颜色
     * @param fgColor 二维码颜色
     * @param size 二维码尺寸（像素）
     * @return Bitmap 二维码图片
     */
    fun generateQrCode(
        content: String,
        size: Int,
        bgColor: Int = Color.WHITE,
        fgColor: Int = Color.BLACK
    ): Bitmap? {
        // Any exception from encoding or from making the bitmap, such as content too large for
        // level H, is logged and returned as null. Callers treat null as "nothing to save".
        return try {
            // 设置二维码参数
            val hints = HashMap<EncodeHintType, Any>().apply {
                put(EncodeHintType.CHARACTER_SET, "UTF-8")
                // Level H can recover about 30% damage, but of all the levels it holds the least
                // data per code size.
                put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)
                // ZXing counts this margin in modules, so a one-module quiet zone is left around
                // the code.
                put(EncodeHintType.MARGIN, 1) // 二维码边距
            }

            // 生成二维码矩阵
            val writer = MultiFormatWriter()
            // Asks for a size-by-size matrix. The loop below reads bitMatrix[x, y] for each output
            // pixel.
            val bitMatrix = writer.encode(
                content,
                BarcodeFormat.QR_CODE,
                size,
                size,
                hints
            )

            // 创建位图
            val pixels = IntArray(size * size)
            for (y in 0 until size) {
                for (x in 0 until size) {
                    // The pixel array is row-major. With size 500, the module at x=3, y=2 goes to
                    // index 2*500+3 = 1003.
                    pixels[y * size + x] = if (bitMatrix[x, y]) fgColor else bgColor
                }
            }

            // 生成 Bitmap
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                // The stride equals size, because each row in the pixel array is exactly one
                // bitmap row wide.
                setPixels(pixels, 0, size, 0, 0, size, size)
            }

        } catch (e: Exception) {
            Log.e("QRCode", "生成二维码失败", e)
            null
        }
    }


    /**
     * Writes the bitmap as a PNG into a folder named after the app inside the download directory.
     * The file is named by the current time in milliseconds. It then adds the image to MediaStore.
     * Any exception is logged and thrown again to the caller. The bitmap is recycled only after a
     * successful run.
     */
    private fun saveBitmap(b: Bitmap) {

        try {
            val packageNamePath = "/${getString(R.string.app_name)}"
            val fileName = "${System.currentTimeMillis()}.png"
            val dirPath = File(getDownloadDir().path + packageNamePath).apply {
                if (!exists()) mkdirs()
            }

            val file = File(dirPath, fileName).apply {
                // PNG is lossless, so Android ignores the quality value of 100 here.
                FileOutputStream(this).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }

            // The MIME type comes from the file extension, so "png" gives image/png. Both date
            // columns are divided by 1000 because MediaStore stores them in seconds.
            ContentValues().apply {
                put(
                    MediaStore.Images.Media.MIME_TYPE,
                    "image/${file.extension}"
                )
                put(MediaStore.Images.Media.TITLE, file.name)
                put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000)
                put(MediaStore.Images.Media.SIZE, file.length())

                // On Android Q and later, the record goes under Pictures and is marked pending
                // while its bytes are copied in. Older versions point DATA at the file already
                // written, and nothing is copied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                } else {
                    put(MediaStore.Images.Media.DATA, file.absolutePath)
                }

                // The takeIf drops the returned URI below Q, so the copy and the pending update
                // run only on Q and later.
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this)
                    ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }
                    ?.also { uri ->
                        contentResolver.openOutputStream(uri)?.use { out ->
                            file.inputStream().use { inp -> inp.copyTo(out, 8192) }
                        }
                        // Clearing the values first means the update changes only IS_PENDING.
                        // Setting it to 0 makes the image visible to other apps.
                        clear()
                        put(MediaStore.Images.Media.IS_PENDING, 0)
                        contentResolver.update(uri, this, null, null)
                    }
            }

            b.recycle()
        } catch (e: Exception) {
            Log.e("MediaScanner", "Gallery update error", e)
            throw e
        }
    }

    /**
     * Encodes the contact as three labelled text lines rather than a contact card format, so a
     * scanner shows it as plain text.
     */
    fun generateContactQrCode(
        name: String,
        phone1: String,
        phone2: String,
        size: Int
    ): Bitmap? {

        val contactStr = "姓名:${name}\n" +
                "联系电话1:${phone1}\n" +
                "联系电话2:${phone2}\n"

        return generateQrCode(contactStr, size)
    }

}
