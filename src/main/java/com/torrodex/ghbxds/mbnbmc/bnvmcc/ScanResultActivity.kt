/*
 * Shows one of four result panels, chosen by the scan_type extra, with copy actions wrapped in
 * AdHelper.showAdThen and an open action for links. For a barcode, queryBarData checks the network
 * and makes sure an app key is stored. It then fetches product details on the main dispatcher
 * inside lifecycleScope and fills the bar panel when the lookup succeeds. A missing key sends
 * control to fetchAppKey, whose callback stores the key and calls queryBarData again with the
 * barcode from the intent. The shared state is the preferences entries appkey and isFirst.
 */
package com.torrodex.ghbxds.mbnbmc.bnvmcc

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.imageview.ShapeableImageView
import com.hzxc.qr.ksewm.R
import com.ny.key.AccountCallBack
import com.ny.key.KeyInfro
import com.torrodex.ghbxds.xvzgds.BaseActivity
import core.ad.helper.AdHelper
import core.util.tools.ClickDelegateFactory
import core.util.tools.StatusBarUtils
import common.base.utils.NetworkUtil
import core.util.tools.Prefs
import core.util.tools.ToastUtils
import common.net.api.ScanApiBuilder
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScanResultActivity : BaseActivity() {

    override fun setLayoutId(): Int = R.layout.activity_scan_result

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setStatusBarPadding(this, findViewById<RelativeLayout>(R.id.ry_title))
        // The banner is loaded into fy_scan_result whatever the scan type is.
        AdHelper.loadBanner(this, findViewById<FrameLayout>(R.id.fy_scan_result))

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackClick(it) }

        // The scan type picks which result layout becomes visible. An unknown or missing type
        // leaves every result layout at its default visibility.
        val scanType = intent.getStringExtra("scan_type")
        when (scanType) {
            "wifi" -> {
                // A missing extra appears as "null" in the label, because Kotlin string templates
                // print null that way.
                var password = intent.getStringExtra("password")
                findViewById<LinearLayout>(R.id.ly_wifi).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_wifi_name).text = "名称：${intent.getStringExtra("ssid")}"
                // The copy handler below captures this same password, so the text copied is the
                // value shown in the label.
                findViewById<TextView>(R.id.tv_wifi_password).text = "密码：$password"
                // This is the encryption string ScanActivity took from the WifiParsedResult.
                findViewById<TextView>(R.id.tv_wifi_way).text = "加密方式：${intent.getStringExtra("type")}"
                // All three copy buttons follow this pattern: the clipboard write and the toast
                // happen inside the showAdThen callback, not directly on the click.
                ClickDelegateFactory.bindClick(findViewById<TextView>(R.id.iv_copy_password), object : ClickDelegateFactory.OnEventClickListener {
                    override fun onEventClick() {
                        AdHelper.showAdThen(this@ScanResultActivity) {
                            val clipManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // The first argument is the clip's label; the copied text itself is
                            // the password.
                            clipManager.setPrimaryClip(ClipData.newPlainText("wifi密码", password))
                            ToastUtils.show("复制成功")
                        }
                    }
                })
            }
            "url" -> {
                findViewById<LinearLayout>(R.id.ly_url).visibility = View.VISIBLE
                // Both the copy handler and the open handler below capture this url.
                var url = intent.getStringExtra("scan_content")
                findViewById<TextView>(R.id.tv_url).text = "网址：$url"
                ClickDelegateFactory.bindClick(findViewById<TextView>(R.id.tv_copy_url), object : ClickDelegateFactory.OnEventClickListener {
                    override fun onEventClick() {
                        AdHelper.showAdThen(this@ScanResultActivity) {
                            val clipManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipManager.setPrimaryClip(ClipData.newPlainText("url", url))
                            ToastUtils.show("复制成功")
                        }
                    }
                })
                ClickDelegateFactory.bindClick(findViewById<TextView>(R.id.tv_open_url), object : ClickDelegateFactory.OnEventClickListener {
                    override fun onEventClick() {
                        try {
                            // This local intent shadows the activity's launching intent inside
                            // this handler.
                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW
                            // Uri.parse accepts any text without checking it, so whether the link
                            // opens depends on some activity handling the resulting Uri.
                            intent.data = Uri.parse(url)
                            // With no activity able to handle the link, startActivity throws
                            // ActivityNotFoundException, which the catch turns into a toast.
                            startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(this@ScanResultActivity, "打开链接失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
            "txt" -> {
                var content = intent.getStringExtra("scan_content")
                // A barcode goes to the product lookup instead of the copy-text view. Both
                // branches read the same "scan_content" extra.
                if (intent.getBooleanExtra("isBar", false)) {
                    findViewById<TextView>(R.id.tv_title).text = "条形码内容"
                    findViewById<LinearLayout>(R.id.ly_bar).visibility = View.VISIBLE
                    // content may be null here; queryBarData treats null and empty the same way.
                    queryBarData(content)
                } else {
                    findViewById<LinearLayout>(R.id.ly_txt).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_txt).text = "内容：$content"
                    ClickDelegateFactory.bindClick(findViewById<TextView>(R.id.tv_copy_txt), object : ClickDelegateFactory.OnEventClickListener {
                        override fun onEventClick() {
                            AdHelper.showAdThen(this@ScanResultActivity) {
                                val clipManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipManager.setPrimaryClip(ClipData.newPlainText("txt", content))
                                ToastUtils.show("复制成功")
                            }
                        }
                    })
                }
            }
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Everything is set up in initView, so there is nothing to load here.
     */
    override fun initData() {}

    override fun onPause() {
        super.onPause()
        // This is written on every pause, not only the first one.
        Prefs.put("isFirst", true)
    }

    // Looks up product details for a barcode; fetches the app key first if none is stored.
    fun queryBarData(barCode: String?) {
        // Without a network the method returns before checking the key, so neither a key fetch nor
        // a lookup starts.
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtils.show("当前网络错误，请检查网络")
            return
        }

        // The key check comes before the barcode check, so a missing key starts the fetch even for
        // an empty barcode. The lookup then runs again from the fetch callback.
        if (Prefs.getString("appkey").isNullOrEmpty()) {
            fetchAppKey()
            return
        }

        if (barCode.isNullOrEmpty()) {
            ToastUtils.show("该条形码不存在，请重新扫码")
            return
        }

        // Bound to this screen, so leaving it cancels the request.
        lifecycleScope.launch(Dispatchers.Main) {
            // The coroutine runs on the main dispatcher, so the views can be written directly
            // after queryScan returns.
            try {
                val api = ScanApiBuilder(2).build()
                // The key is read again inside the coroutine, so the lookup uses whatever key is
                // stored when the coroutine runs.
                val appKey = Prefs.getString("appkey")
                // This is non-null here because the empty check above returned for a null barcode.
                val response = api.queryScan(appKey, barCode)

                val result = response.result
                // Fields are filled only when the status is 0 and a result is present. Otherwise
                // the bar layout keeps whatever its views already show.
                if (response.status == 0 && result != null) {
                    // Each field falls back to "无" when the value is null or empty, so a label
                    // never ends with "null".
                    findViewById<TextView>(R.id.tv_name).text = "商品/品名：${result.brand.takeIf { !it.isNullOrEmpty() } ?: "无"}"
                    findViewById<TextView>(R.id.tv_brand).text = "商品名称：${result.name.takeIf { !it.isNullOrEmpty() } ?: "无"}"
                    findViewById<TextView>(R.id.tv_company).text = "厂商：${result.company.takeIf { !it.isNullOrEmpty() } ?: "无"}"
                    findViewById<TextView>(R.id.tv_price).text = "价格：${result.price.takeIf { !it.isNullOrEmpty() } ?: "无"}"
                    findViewById<TextView>(R.id.tv_type).text = "规格：${result.type.takeIf { !it.isNullOrEmpty() } ?: "无"}"
                    findViewById<TextView>(R.id.tv_bar).text = "条形码：${result.barcode.takeIf { !it.isNullOrEmpty() } ?: "无"}"
                    findViewById<TextView>(R.id.unspsc).text = "UNSPSC分类：${result.unspsc.takeIf { !it.isNullOrEmpty() } ?: "无"}"
                    findViewById<TextView>(R.id.tv_origincountry).text = "原产国：${result.origincountry.takeIf { !it.isNullOrEmpty() } ?: "无"}"
                    findViewById<TextView>(R.id.tv_packagetype).text = "包装类型：${result.packagetype.takeIf { !it.isNullOrEmpty() } ?: "无"} "

                    // The placeholder and the error image are the same default icon, so a null or
                    // failed picture URL still shows the default icon.
                    val requestOptions = RequestOptions()
                        .placeholder(R.mipmap.icon_good_defalut)
                        .error(R.mipmap.icon_good_defalut)

                    // Glide ties the image load to this activity's lifecycle, so the load stops
                    // when the activity is destroyed.
                    Glide.with(this@ScanResultActivity)
                        .load(result.pic)
                        .apply(requestOptions)
                        .into(findViewById<ShapeableImageView>(R.id.iv_good))
                }
            } catch (e: Exception) {
                // A cancellation, as when the screen closes mid-request, is caught here too but
                // shows no toast. Any other exception shows the failure toast.
                if (e !is CancellationException) ToastUtils.show("查询失败，请稍后重试")
            }
        }
    }

    // Requests the app key, stores it and retries the barcode lookup.
    fun fetchAppKey() {
        // The callback can run after this method returns. It stores the key it receives and then
        // retries the lookup; an empty key is reported instead, so no further fetch starts.
        KeyInfro.getAcccount("ksewm", false, "xucjs", object : AccountCallBack {
            override fun jishuInfro(key: String?) {
                if (key.isNullOrEmpty()) {
                    ToastUtils.show("查询失败，请稍后重试")
                    return
                }
                // The key is stored before the retry, so queryBarData finds a non-empty key and
                // goes on to the request instead of fetching again.
                Prefs.put("appkey", key)
                // The retry re-reads the barcode from the launching intent's "scan_content" extra,
                // the same value the barcode branch of initView passed in, since the original
                // argument is not carried into the callback.
                queryBarData(intent.getStringExtra("scan_content"))
            }
        })
    }
}
