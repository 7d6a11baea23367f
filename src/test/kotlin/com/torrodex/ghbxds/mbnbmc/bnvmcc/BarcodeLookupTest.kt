/*
 * The tests check the barcode product lookup that ScanResultActivity runs for a barcode text
 * result, against a MockWebServer on the fixed port 18089. The dispatcher answers /key with a key,
 * answers /barcode with a product for one barcode, and answers status 201 for any other barcode.
 * The tests cover fetching the key and storing it under appkey in Prefs, reusing a stored key,
 * leaving the fields empty on a non-zero status, and the toasts for an empty barcode and for no
 * network. takeRequest returns requests in arrival order, so the key fetch is expected before the
 * lookup.
 */
package com.torrodex.ghbxds.mbnbmc.bnvmcc

import android.content.Intent
import android.net.ConnectivityManager

import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.idle
import com.torrodex.ghbxds.idleUntil
import com.torrodex.ghbxds.text
import com.torrodex.ghbxds.toast

import core.util.tools.Prefs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The barcode server's part (key and lookup, at scan_api_url's port) is played by a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class BarcodeLookupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The order matters: the expected texts below are compared against these ids index by index.
     */
    private val fields = listOf(R.id.tv_name, R.id.tv_brand, R.id.tv_company, R.id.tv_price, R.id.tv_type, R.id.tv_bar, R.id.unspsc, R.id.tv_origincountry, R.id.tv_packagetype)

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Always present for a request the server parsed, hence the !!.
                val url = request.requestUrl!!
                return MockResponse().setBody(
                    when {
                        // Any request to /key gets the key, whatever its query.
                        url.encodedPath == "/key" -> "key-1"
                        // Only this barcode succeeds. Its company and pic are empty strings, which
                        // the first test relies on.
                        url.queryParameter("barcode") == "6901234567892" -> """{"status":0,"result":{"brand":"示例牌","name":"示例矿泉水","company":"",""" +
                            """"price":"2.00","type":"550ml","barcode":"6901234567892","unspsc":"50202301","origincountry":"中国","packagetype":"瓶装","pic":""}}"""
                        else -> """{"status":201}"""
                    }
                )
            }
        }
        // The port is fixed at 18089 rather than chosen freely, because the app reaches this
        // server at that port; start throws when the port is already taken.
        server.start(18089)
    }

    @After
    fun stopServer() = server.shutdown()

    private fun lookUp(barcode: String): ScanResultActivity {
        // Together these extras mark the result as barcode text, which is what triggers the
        // lookup.
        val intent = Intent(app, ScanResultActivity::class.java).putExtra("scan_type", "txt").putExtra("isBar", true).putExtra("scan_content", barcode)
        return Robolectric.buildActivity(ScanResultActivity::class.java, intent).setup().get()
    }

    @Test
    fun theFirstLookupFetchesAndStoresTheKeyThenShowsTheProduct() {
        val result = lookUp("6901234567892")
        // The lookup finishes off the main path, so the test waits until the name field is filled.
        idleUntil { result.text(R.id.tv_name).isNotEmpty() }
        assertEquals("条形码内容", result.text(R.id.tv_title))
        // The empty company is shown as 无, and the package type text ends with a space.
        assertEquals(
            listOf("商品/品名：示例牌", "商品名称：示例矿泉水", "厂商：无", "价格：2.00", "规格：550ml", "条形码：6901234567892", "UNSPSC分类：50202301", "原产国：中国", "包装类型：瓶装 "),
            fields.map { result.text(it) }
        )
        assertEquals("key-1", Prefs.getString("appkey"))
        // With no stored key, the key request comes first and carries the app and name parameters.
        assertEquals("/key?app=ksewm&name=xucjs", server.takeRequest().path)
        assertEquals("/barcode?appkey=key-1&barcode=6901234567892", server.takeRequest().path)
    }

    @Test
    fun aStoredKeyIsUsedWithoutAFetch() {
        // A key stored beforehand means only the barcode request is made.
        Prefs.put("appkey", "stored")
        val result = lookUp("6901234567892")
        idleUntil { result.text(R.id.tv_name).isNotEmpty() }
        assertEquals(1, server.requestCount)
        assertEquals("/barcode?appkey=stored&barcode=6901234567892", server.takeRequest().path)
    }

    @Test
    fun aNonZeroStatusLeavesTheFields() {
        Prefs.put("appkey", "stored")
        val result = lookUp("123")
        // After the request arrives, the sleep and idle let a late response reach the screen
        // before the fields are checked as still empty.
        idleUntil { server.requestCount == 1 }
        Thread.sleep(300)
        idle()
        assertEquals(List(fields.size) { "" }, fields.map { result.text(it) })
    }

    @Test
    fun anEmptyBarcodeAndNoNetworkAreToasted() {
        Prefs.put("appkey", "stored")
        // An empty barcode toasts and sends nothing to the server.
        lookUp("")
        assertEquals("该条形码不存在，请重新扫码", toast())
        assertEquals(0, server.requestCount)

        // No active network info makes the device look offline, so the lookup toasts instead of
        // sending a request.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        lookUp("6901234567892")
        assertEquals("当前网络错误，请检查网络", toast())
    }
}
