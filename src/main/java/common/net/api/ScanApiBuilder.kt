/*
 * Builds a Retrofit client for a barcode lookup service and declares its one request and the reply
 * it parses. build makes an OkHttp client whose connect and read timeouts both use timeoutSeconds,
 * then a Retrofit instance with Gson conversion that implements ScanApi. queryScan is a suspend
 * call that sends appkey and barcode as query parameters to the barcode path, and Gson fills
 * ScanResponse and its ScanResult from the JSON reply.
 */
package common.net.api

import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.App

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The barcode lookup service, at the base URL of the string resource scan_api_url.
 */
class ScanApiBuilder(private val timeoutSeconds: Long) {

    fun build(): ScanApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()
        // Retrofit refuses a base URL that does not end in a slash, so the resource value must end
        // in one.
        return Retrofit.Builder()
            .baseUrl(App.context.getString(R.string.scan_api_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ScanApi::class.java)
    }
}

interface ScanApi {
    @GET("barcode")
    suspend fun queryScan(@Query("appkey") appKey: String?, @Query("barcode") barCode: String): ScanResponse
}

/**
 * status 0 means the barcode was found and result holds the product.
 */
class ScanResponse(val status: Int, val result: ScanResult?)

/**
 * Gson uses the field names as JSON keys exactly as written, such as origincountry and
 * packagetype, so renaming a field stops it being filled. A key missing from the reply leaves its
 * field null.
 */
class ScanResult(
    val brand: String?,
    val name: String?,
    val company: String?,
    val price: String?,
    val type: String?,
    val barcode: String?,
    val unspsc: String?,
    val origincountry: String?,
    val packagetype: String?,
    val pic: String?
)
