/*
 * Hosts the web chat in a single WebView and links it to native Android features. Page script
 * reaches native code through the MobiAndroid bridge. Login and logout pass a token to
 * registerDevice or unregisterDevice, which post the FCM token and a stored device id from one
 * background thread. Camera and microphone requests from the page are granted only for the app's
 * HTTPS host, after any missing Android runtime permissions are requested. Accept or reject
 * actions arriving by intent wait in pendingNativeCallAction and are replayed into the page until
 * its handler reports receipt.
 */
package com.fenroto.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private lateinit var webView: WebView

    /**
     * A single thread runs device API calls one at a time in submission order, so a register
     * queued before an unregister is sent first. It is shut down in onDestroy.
     */
    private val networkExecutor = Executors.newSingleThreadExecutor()

    /**
     * Holds the page's media request while the Android permission dialog is open. Only one is
     * kept, and a later request overwrites it.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * Call action waiting to reach the page. handleCallIntent sets it, and only
     * dispatchPendingCallAction clears it, once the page confirms delivery.
     */
    private var pendingNativeCallAction: JSONObject? = null

    private val mediaPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { _ ->

            val request = pendingWebPermissionRequest
            // Cleared first so this result answers the request only once, and a later page request
            // starts fresh.
            pendingWebPermissionRequest = null

            if (request == null) return@registerForActivityResult

            val grantedResources = mutableListOf<String>()

            if (
                request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                grantedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            }

            if (
                request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                grantedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            }

            // A partial grant is allowed, and the request is denied only when no resource matched.
            if (grantedResources.isNotEmpty()) {
                request.grant(grantedResources.toTypedArray())
            } else {
                request.deny()
            }
        }

    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            Log.i("MobiFCM", "Notification permission: $granted")
        }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request. The result is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = Manifest.permission.POST_NOTIFICATIONS
            if (
                ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(permission)
            }
        }
    }

    /**
     * Methods marked JavascriptInterface can be called from page script as window.MobiAndroid.
     * They run on a WebView background thread, not the main thread.
     */
    inner class MobiAndroidBridge(private val context: Context) {

        @JavascriptInterface
        fun getDeviceId(): String {
            return getMobiDeviceId()
        }

        /**
         * A null or blank token is logged and dropped. Otherwise the token becomes the bearer
         * credential for device registration.
         */
        @JavascriptInterface
        fun onLogin(jwt: String?) {
            Log.i("MobiFCM", "onLogin bridge called")

            if (jwt.isNullOrBlank()) {
                Log.e("MobiFCM", "Login token missing")
                return
            }

            Log.i("MobiFCM", "Login token received")
            registerDevice(jwt)
        }

        @JavascriptInterface
        fun onLogout(jwt: String?) {
            Log.i("MobiFCM", "onLogout bridge called")

            if (jwt.isNullOrBlank()) {
                Log.e("MobiFCM", "Logout token missing")
                return
            }

            unregisterDevice(jwt)
        }

        /**
         * setPackage limits delivery of the call-ended broadcast to receivers inside this app's
         * package.
         */
        @JavascriptInterface
        fun onCallEnded(callId: String?) {
            if (callId.isNullOrBlank()) {
                Log.e("MobiFCM", "Call ID missing when ending call")
                return
            }

            Log.i("MobiFCM", "Call ended from WebView: $callId")

            val intent = Intent("com.fenroto.app.CALL_ENDED").apply {
                setPackage(context.packageName)
                putExtra("call_id", callId)
            }

            context.sendBroadcast(intent)
        }
    }

    /**
     * Builds the WebView and attaches its clients and the bridge before any page loads. It then
     * loads the start page on first launch or restores history after recreation, and finally
     * handles a call action carried by the launching intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestNotificationPermission()

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Page script cannot open popups or extra windows, so all navigation stays in this one
            // view.
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    // Returning true cancels the navigation, so a URL outside the app's HTTPS host
                    // is not loaded and nothing else opens it. For example, an http link to the
                    // same host is blocked because the scheme must be https.
                    return !isTrustedUrl(url)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Every finished load retries delivery, which covers an action that arrived
                    // before the page defined its handler.
                    dispatchPendingCallAction()
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Work moves onto the main thread, where the permission launcher and the
                    // pending field are used.
                    runOnUiThread {
                        // Only requests from the app's own HTTPS origin get past this point. Any
                        // other origin is denied without asking the user.
                        val trustedOrigin =
                            request.origin.scheme == "https" &&
                                request.origin.host == "service.example"

                        if (!trustedOrigin) {
                            request.deny()
                            return@runOnUiThread
                        }

                        // Android permissions still needed before the page's request can be granted
                        val missingAndroidPermissions = mutableListOf<String>()

                        if (
                            request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                            ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                Manifest.permission.RECORD_AUDIO
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            missingAndroidPermissions.add(Manifest.permission.RECORD_AUDIO)
                        }

                        if (
                            request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                            ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                Manifest.permission.CAMERA
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            missingAndroidPermissions.add(Manifest.permission.CAMERA)
                        }

                        // When all needed Android permissions are already held, every requested
                        // resource is granted as is. Otherwise the request waits in
                        // pendingWebPermissionRequest for the dialog result.
                        if (missingAndroidPermissions.isEmpty()) {
                            request.grant(request.resources)
                        } else {
                            pendingWebPermissionRequest = request
                            mediaPermissionLauncher.launch(
                                missingAndroidPermissions.toTypedArray()
                            )
                        }
                    }
                }
            }

            // The bridge is added before loadUrl so the MobiAndroid object exists when the first
            // page's script runs.
            addJavascriptInterface(
                MobiAndroidBridge(this@MainActivity),
                "MobiAndroid"
            )
        }

        setContentView(webView)

        // A null saved state means a fresh launch. Otherwise restoreState brings back the
        // WebView's back and forward list instead of reloading the start page.
        if (savedInstanceState == null) {
            webView.loadUrl("https://service.example")
        } else {
            webView.restoreState(savedInstanceState)
        }

        handleCallIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    // Blank URLs are allowed; otherwise only the app's own HTTPS host stays in the WebView
    private fun isTrustedUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return true

        // A parsing exception counts as untrusted. The host comparison is exact, so a subdomain
        // such as api.service.example is also refused.
        return try {
            val uri = Uri.parse(url)
            uri.scheme == "https" && uri.host == "service.example"
        } catch (_: Exception) {
            false
        }
    }

    /**
     * On first use, creates a random UUID and stores it in private preferences, so the same id is
     * reused across launches until app data is cleared. A blank stored value is treated as absent
     * and replaced.
     */
    private fun getMobiDeviceId(): String {
        val sharedPreferences = getSharedPreferences("mobi_chat_prefs", MODE_PRIVATE)
        var deviceId = sharedPreferences.getString("device_id", null)

        if (deviceId.isNullOrBlank()) {
            deviceId = UUID.randomUUID().toString()
            sharedPreferences
                .edit()
                .putString("device_id", deviceId)
                .apply()
        }

        return deviceId
    }

    private fun registerDevice(jwt: String) {
        // The FCM token is fetched asynchronously. On success the POST is queued on
        // networkExecutor so network I/O stays off the main thread; on failure, or when the token
        // arrives after onDestroy shut the executor down, registration is dropped without retry.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e("MobiFCM", "Cannot obtain FCM token")
                return@addOnCompleteListener
            }

            val fcmToken = task.result
            val deviceId = getMobiDeviceId()
            if (networkExecutor.isShutdown) return@addOnCompleteListener

            networkExecutor.execute {
                val payload = JSONObject().apply {
                    put("device_id", deviceId)
                    put("platform", "android")
                    put("fcm_token", fcmToken)
                }

                sendDeviceRequest("/api/v1/devices/register", jwt, payload)
            }
        }
    }

    private fun unregisterDevice(jwt: String) {
        // The device id is read before queueing, so the request carries the same id that
        // registration used.
        val deviceId = getMobiDeviceId()

        networkExecutor.execute {
            val payload = JSONObject().apply {
                put("device_id", deviceId)
            }

            sendDeviceRequest("/api/v1/devices/unregister", jwt, payload)
        }
    }

    /**
     * Posts the JSON body to the device API with the page's token as bearer auth, using 15 second
     * connect and read timeouts. Any 2xx status is logged as success. Other statuses and
     * exceptions are only logged, so callers learn nothing of the outcome. The connection is
     * released in finally.
     */
    private fun sendDeviceRequest(path: String, jwt: String, body: JSONObject) {
        var connection: HttpURLConnection? = null

        try {
            val url = URL("https://api.service.example$path")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $jwt")
            connection.setRequestProperty("Content-Type", "application/json")

            // The body is encoded as UTF-8, and use closes the stream so the body is complete
            // before responseCode is read.
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray())
            }

            // Reading responseCode sends the request and blocks this executor thread until the
            // reply or a timeout.
            val responseCode = connection.responseCode

            if (responseCode in 200..299) {
                Log.i("MobiFCM", "Device API successful: $path")
            } else {
                Log.e("MobiFCM", "Device API failed: HTTP $responseCode")
            }
        } catch (e: Exception) {
            Log.e("MobiFCM", "Device API connection failed", e)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Keeps only accept or reject actions. Missing string extras become empty strings, and media
     * type defaults to audio. A newer intent replaces any action still pending.
     */
    private fun handleCallIntent(callIntent: Intent?) {
        if (callIntent == null) return

        val action = callIntent.getStringExtra("call_action") ?: return
        if (action != "accept" && action != "reject") return

        pendingNativeCallAction = JSONObject().apply {
            put("action", action)
            put("call_id", callIntent.getStringExtra("call_id") ?: "")
            put("conversation_id", callIntent.getStringExtra("conversation_id") ?: "")
            put("from_user_id", callIntent.getStringExtra("from_user_id") ?: "")
            put("media_type", callIntent.getStringExtra("media_type") ?: "audio")
        }

        dispatchPendingCallAction()
    }

    // Kept pending until the page reports that its handler received the action
    private fun dispatchPendingCallAction() {
        val actionPayload = pendingNativeCallAction ?: return
        val payloadJson = actionPayload.toString()

        // The JSON text is spliced into the script as an object literal. The script returns false
        // when the page has not yet defined MobiHandleNativeCallAction, which leaves the action
        // pending for the next page load.
        webView.evaluateJavascript(
            """
            (function() {
                if (typeof window.MobiHandleNativeCallAction !== 'function') {
                    return false;
                }
                window.MobiHandleNativeCallAction($payloadJson);
                return true;
            })();
            """.trimIndent()
        ) { result ->
            if (result == "true" && pendingNativeCallAction === actionPayload) {
                // Cleared only when the identity check above passes, so a late callback cannot
                // clear a newer action. For example, accept for call A is queued and reject for
                // call B arrives before A's callback, so B stays pending. The intent's call_action
                // goes too, so a recreated activity does not hand the action again.
                pendingNativeCallAction = null
                intent.removeExtra("call_action")
                Log.i("MobiFCM", "Call action delivered to Mobi Chat")
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current when the running activity is relaunched. The new call
        // action is handled next.
        setIntent(intent)
        handleCallIntent(intent)
    }

    /**
     * Saves the WebView's history into the bundle that onCreate later passes to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back first walks the WebView history. Only at its start does the activity's default back
        // handling run.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The bridge is removed and the WebView destroyed before the executor shuts down. shutdown
        // lets device requests already queued finish but refuses new ones.
        if (::webView.isInitialized) {
            webView.removeJavascriptInterface("MobiAndroid")
            webView.destroy()
        }

        networkExecutor.shutdown()
        super.onDestroy()
    }
}
