/*
 * Answers getInstallReferrer on install_referrer_channel by connecting to the Play Install
 * Referrer service and replying with a map once the connection reports a result. On an OK response
 * the reply holds referrer, click_time and install_time. On any other response code the reply is
 * the content-provider map, or an empty map when that yields nothing. queryMetaInstallReferrer
 * reads one row from the first of three provider authorities that resolves, then merges in the
 * fields that parseMetaReferrer extracts from that row's referrer string. context must be set by
 * onAttachedToEngine before a query can return anything.
 */
package flutter.plugins

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse.OK
import com.android.installreferrer.api.InstallReferrerStateListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class InstallReferrerPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {

    private val tag = "InstallReferrerPlugin"
    private lateinit var channel: MethodChannel
    private var context: Context? = null

    /**
     * The callback fires later, from the listener after setup finishes, not before this method
     * returns. The provider query runs on every setup result, but in the OK branch its map is only
     * logged and is not added to the reply.
     */
    fun fetchInstallReferrer(callback: (Map<String, Any?>) -> Unit) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                val metaRef = queryMetaInstallReferrer()
                when (responseCode) {
                    OK -> {
                        val response = referrerClient.getInstallReferrer()
                        val referrerUrl = response.installReferrer
                        val referrerClickTime = response.referrerClickTimestampSeconds
                        val appInstallTime = response.installBeginTimestampSeconds
                        val referralData = mutableMapOf<String, Any?>()
                        // A null referrer becomes an empty string so the key is always present;
                        // both timestamps are in seconds, as the service reports them.
                        referralData["referrer"] = referrerUrl ?: ""
                        referralData["click_time"] = referrerClickTime
                        referralData["install_time"] = appInstallTime
                        Log.i(tag, "[install_referrer]  Install Referrer data = ${response.installReferrer}")
                        Log.i(tag, "[install_referrer]  Meta Provider data = $metaRef")
                        callback(referralData)
                        referrerClient.endConnection()
                    }

                    else -> {
                        // Every non-OK code falls back to the provider data, and the callback
                        // still fires so the Dart side gets a reply.
                        callback(metaRef ?: emptyMap())
                        Log.i(tag, "[install_referrer]  Install Referrer data = null")
                        Log.i(tag, "[install_referrer]  Meta Provider data = $metaRef")
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                Log.e(tag, "[install_referrer] Install Referrer service disconnected")
            }
        })
    }
    /**
     * Returns null when there is no context, no app-id string resource, no resolvable provider, an
     * empty cursor, a missing column, or a thrown exception. The finally block closes the cursor
     * even on the early returns inside try.
     */
    fun queryMetaInstallReferrer(): Map<String, Any?>? {
        val ctx = context ?: return null

        var cursor: Cursor? = null
        return try {
            val projection = arrayOf(
                "install_referrer",
                "is_ct",
                "actual_timestamp"
            )
            val pm = ctx.packageManager
            // getIdentifier yields 0 when no string resource named facebook_app_id exists, so the
            // query stops before any URI is built.
            val fbAppIdResId = ctx.resources.getIdentifier("facebook_app_id", "string", ctx.packageName)
            if (fbAppIdResId == 0) {
                return null
            }
            val fbAppId = ctx.getString(fbAppIdResId)
            val fbUri = Uri.parse("content://com.facebook.katana.provider.InstallReferrerProvider/$fbAppId")

            val igUri = Uri.parse("content://com.instagram.contentprovider.InstallReferrerProvider/$fbAppId")

            // Meta Lite
            val fbLiteUri = Uri.parse("content://com.facebook.lite.provider.InstallReferrerProvider/$fbAppId")

            // Authorities are tried in a fixed order and the first one PackageManager resolves
            // wins, so when several are installed only that one is queried.
            val uri = when {
                pm.resolveContentProvider("com.facebook.katana.provider.InstallReferrerProvider", 0) != null ->
                    fbUri

                pm.resolveContentProvider("com.instagram.contentprovider.InstallReferrerProvider", 0) != null ->
                    igUri

                pm.resolveContentProvider("com.facebook.lite.provider.InstallReferrerProvider", 0) != null ->
                    fbLiteUri

                else -> null
            }
            if (uri == null) {
                Log.i(tag, "[meta_install_referrer] provider not found")
                return null
            }
            cursor = ctx.contentResolver.query(uri, projection, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val referrerIndex = cursor.getColumnIndex("install_referrer")
                val actualTsIndex = cursor.getColumnIndex("actual_timestamp")
                val isCtIndex = cursor.getColumnIndex("is_ct")

                // getColumnIndex returns -1 for an absent column; all three columns are required,
                // so a single missing one drops the whole result.
                if (referrerIndex < 0 || actualTsIndex < 0 || isCtIndex < 0) return null

                val referrerRaw = cursor.getString(referrerIndex) ?: ""
                val actualTimestamp = cursor.getLong(actualTsIndex)
                val isCt = cursor.getInt(isCtIndex)

                // The raw string and the two numeric columns are always kept, and parsed fields
                // are added only on success. Their keys all start with meta_utm_, so they never
                // overwrite the three base keys.
                val metaMap = parseMetaReferrer(referrerRaw)
                mutableMapOf<String, Any?>().apply {
                    put("meta_install_referrer", referrerRaw)
                    put("meta_actual_timestamp", actualTimestamp)
                    put("meta_is_ct", isCt)
                    if (metaMap != null) {
                        putAll(metaMap)
                    }
                }
            } else {
                Log.i(tag, "[meta_install_referrer] cursor empty")
                null
            }
        } catch (e: Exception) {
            Log.e(tag, "[meta_install_referrer] query failed", e)
            null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns null for empty input, for a missing or empty utm_content, or when utm_content is not
     * a JSON object, because the constructor throws and the catch falls through to the final
     * return.
     */
    fun parseMetaReferrer(installReferrer: String): Map<String, Any?>? {
        if (TextUtils.isEmpty(installReferrer)) return null
        try {
            val uri = Uri.parse("http://x/?$installReferrer") // trick: dùng Uri parse query string
            val utmSource = uri.getQueryParameter("utm_source") ?: ""
            val utmCampaign = uri.getQueryParameter("utm_campaign") ?: ""
            val utmContent = uri.getQueryParameter("utm_content") ?: ""
            if (utmContent.isNotEmpty()) {
                val json = JSONObject(utmContent)
                // optLong falls back to -1, so utm_content=%7B%22app%22%3A12%7D decodes to
                // {"app":12}, giving app 12 and t -1. A missing source object leaves both hex
                // strings empty.
                val app = json.optLong("app", -1)
                val t = json.optLong("t", -1)
                val source = json.optJSONObject("source")
                val sourceData = source?.optString("data") ?: ""
                val sourceNonce = source?.optString("nonce") ?: ""
                return mutableMapOf<String, Any?>().apply {
                    put("meta_utm_source", utmSource)
                    put("meta_utm_campaign", utmCampaign)
                    put("meta_utm_content_app", app)
                    put("meta_utm_content_t", t)
                    put("meta_utm_content_source_data_hex", sourceData)
                    put("meta_utm_content_source_nonce_hex", sourceNonce)
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "[meta_install_referrer] parseMetaInstallReferrerQuery failed", e)
        }

        return null
    }

    private fun replySuccess(result: MethodChannel.Result, data: Map<String, Any?>) {
        result.success(data)
    }
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "install_referrer_channel"
        )
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) { }


    /**
     * The reply is sent later, from the referrer listener, not within this call.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getInstallReferrer" -> {
                fetchInstallReferrer { value ->
                    replySuccess(result, value)
                }
            }
            else -> result.notImplemented()
        }
    }
}
