/*
 * Drives MainActivity under Robolectric through its WebView and checks the behaviour these tests
 * expect from it. The tests cover WebView settings, history kept across recreation, which URLs the
 * WebView may load, the stored device id, the call-ended broadcast, and how page media requests
 * map to Android permissions. They also cover how call actions from intents are handed to the page
 * and how the back key behaves. Robolectric shadows stand in for the WebView's own work: they
 * record the last URL loaded, the last script evaluated with its result callback, and the last
 * permission dialog. The tests call those callbacks, the WebViewClient and the WebChromeClient by
 * hand. PageRequest acts as the page's media request, and answerPermissionDialog gives the user's
 * answer to the dialog.
 */
package com.fenroto.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The application context whose shadow records broadcasts and grants permissions, and whose
     * shared preferences hold the device id.
     */
    private val application = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start and resume. A null intent gives
     * Robolectric's default launch intent.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun webViewOf(activity: MainActivity): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun bridgeOf(activity: MainActivity) =
        shadowOf(webViewOf(activity)).getJavascriptInterface("MobiAndroid")
            as MainActivity.MobiAndroidBridge

    @Test
    fun launchOpensTheWebChatWithTheBridgeAndDestroyRemovesIt() {
        val controller = launch()
        val activity = controller.get()
        val webView = webViewOf(activity)

        // With no history to restore, the start page is loaded.
        assertEquals("https://service.example", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("MobiAndroid"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.javaScriptCanOpenWindowsAutomatically)
        assertFalse(webView.settings.supportMultipleWindows())
        // The notification permission is the one requested at launch.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )

        // A login whose FCM token arrives after destroy queues nothing and does not crash.
        bridgeOf(activity).onLogin("jwt")
        // The activity is destroyed before the main looper runs, so the token listener queued by
        // onLogin fires only after destroy.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // Destroy must remove the MobiAndroid interface and destroy the WebView.
        assertNull(shadowOf(webView).getJavascriptInterface("MobiAndroid"))
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun recreationRestoresTheHistoryInsteadOfTheStartPage() {
        val controller = launch()
        shadowOf(webViewOf(controller.get())).apply {
            pushEntryToHistory("https://service.example")
            pushEntryToHistory("https://service.example/chat/1")
        }

        // Recreation passes saved instance state, and the test expects the new WebView to restore
        // that history rather than load the start page again.
        controller.recreate()

        val restored = webViewOf(controller.get())
        // The restored WebView ends on the last pushed entry and keeps the earlier entry to go
        // back to.
        assertEquals("https://service.example/chat/1", shadowOf(restored).lastLoadedUrl)
        assertTrue(restored.canGoBack())
    }

    @Test
    fun onlyTheAppsHttpsHostLoadsInTheWebView() {
        val webView = webViewOf(launch().get())
        val client = shadowOf(webView).webViewClient

        // A true result from shouldOverrideUrlLoading means the WebView does not load the URL
        // itself.
        @Suppress("DEPRECATION")
        fun refused(url: String) = client.shouldOverrideUrlLoading(webView, url)

        assertTrue(refused("http://service.example/chat"))
        assertTrue(refused("https://other.example/"))
        // Plain http, another host and a subdomain of the app's host are all refused.
        assertTrue(refused("https://api.service.example/"))
        assertFalse(refused("https://service.example/chat/1"))
        // An empty URL is not refused.
        assertFalse(refused(""))
    }

    @Test
    fun deviceIdIsOneStoredUuidAcrossCallsAndLaunches() {
        // The preferences file and key the test expects the activity to use for the device id.
        val prefs = application.getSharedPreferences("mobi_chat_prefs", Context.MODE_PRIVATE)
        val deviceId = bridgeOf(launch().get()).getDeviceId()

        // UUID.fromString throws, and fails the test, if the id is not a UUID.
        UUID.fromString(deviceId)
        assertEquals(deviceId, prefs.getString("device_id", null))
        val relaunched = bridgeOf(launch().get())
        assertEquals(deviceId, relaunched.getDeviceId())

        // A blank stored id counts as missing. getDeviceId must make a new UUID and store it in
        // place of the blank.
        prefs.edit().putString("device_id", " ").commit()
        val replaced = relaunched.getDeviceId()
        UUID.fromString(replaced)
        assertEquals(replaced, prefs.getString("device_id", null))
    }

    @Test
    fun callEndedIsBroadcastWithinTheApp() {
        val bridge = bridgeOf(launch().get())

        bridge.onCallEnded("c1")
        // single() fails unless exactly one broadcast was sent.
        val sent = shadowOf(application).broadcastIntents.single()
        assertEquals("com.fenroto.app.CALL_ENDED", sent.action)
        // Setting the package keeps delivery inside the app.
        assertEquals("com.fenroto.app", sent.`package`)
        assertEquals("c1", sent.getStringExtra("call_id"))

        shadowOf(application).clearBroadcastIntents()
        // A blank call id must not broadcast anything.
        bridge.onCallEnded(" ")
        assertTrue(shadowOf(application).broadcastIntents.isEmpty())
    }

    /** A media request from a page; PermissionRequest is abstract. */
    private class PageRequest(origin: String, vararg resources: String) : PermissionRequest() {
        private val origin = Uri.parse(origin)
        private val resources = arrayOf(*resources)
        /**
         * Stays null until grant is called, so a denied request can be told apart from an empty
         * grant.
         */
        var granted: Array<String>? = null
        var denied = false

        override fun getOrigin(): Uri = origin
        override fun getResources(): Array<String> = resources
        override fun grant(resources: Array<String>) {
            granted = resources
        }
        override fun deny() {
            denied = true
        }
    }

    /** Answers the last permission dialog as the system does, the user allowing [allowed]. */
    private fun answerPermissionDialog(activity: MainActivity, vararg allowed: String): Array<String> {
        val asked = shadowOf(activity).lastRequestedPermission
        // Grants the allowed permissions in the shadow application, so later permission checks
        // find them held.
        shadowOf(application).grantPermissions(*allowed)
        // Builds one result per requested permission, in the same order. For example, asking for
        // RECORD_AUDIO and CAMERA while only RECORD_AUDIO is allowed gives GRANTED, DENIED.
        val results = asked.requestedPermissions
            .map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            .toIntArray()
        // Sends the result under the key Activity uses to route it to onRequestPermissionsResult,
        // as the system dialog would.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:",
            asked.requestCode,
            Activity.RESULT_OK,
            Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        )
        // Returns what the dialog asked for, so a test can check which permissions the activity
        // requested.
        return asked.requestedPermissions
    }

    @Test
    fun pageMediaRequestsGetWhatAndroidAllows() {
        val activity = launch().get()
        val chrome = shadowOf(webViewOf(activity)).webChromeClient
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val microphone = Manifest.permission.RECORD_AUDIO
        val camera = Manifest.permission.CAMERA
        // Answers the launch-time notification request with nothing allowed, so it does not hide
        // the media dialogs that follow.
        answerPermissionDialog(activity) // notifications, asked at launch

        val foreign = PageRequest("https://other.example", audio, video)
        // A request from another origin is denied without any dialog.
        chrome.onPermissionRequest(foreign)
        assertTrue(foreign.denied)

        val refused = PageRequest("https://service.example", video)
        chrome.onPermissionRequest(refused)
        // Video capture maps to the CAMERA permission. With the dialog refused, the request is
        // denied and nothing is granted.
        assertArrayEquals(arrayOf(camera), answerPermissionDialog(activity))
        assertTrue(refused.denied)
        assertNull(refused.granted)

        val microphoneOnly = PageRequest("https://service.example", audio, video)
        chrome.onPermissionRequest(microphoneOnly)
        assertArrayEquals(arrayOf(microphone, camera), answerPermissionDialog(activity, microphone))
        // Only the allowed microphone leads to a grant, and it covers audio alone.
        assertArrayEquals(arrayOf(audio), microphoneOnly.granted)

        // The microphone is held from before, so the camera is asked for alone.
        val cameraAllowed = PageRequest("https://service.example", audio, video)
        chrome.onPermissionRequest(cameraAllowed)
        assertArrayEquals(arrayOf(camera), answerPermissionDialog(activity, camera))
        assertArrayEquals(arrayOf(audio, video), cameraAllowed.granted)

        val held = PageRequest("https://service.example", audio, video)
        val lastAsked = shadowOf(activity).lastRequestedPermission
        chrome.onPermissionRequest(held)
        // With both permissions already held, both resources are granted straight away.
        assertArrayEquals(arrayOf(audio, video), held.granted)
        // The last dialog is the same object as before, so no new dialog was opened.
        assertSame(lastAsked, shadowOf(activity).lastRequestedPermission)
    }

    /** The action that the last script handed to the page's MobiHandleNativeCallAction. */
    private fun handedAction(webView: WebView): JSONObject {
        val script = shadowOf(webView).lastEvaluatedJavascript
        // Takes the JSON between the call and its closing bracket. For example,
        // MobiHandleNativeCallAction({"action":"accept"}); gives {"action":"accept"}.
        return JSONObject(script.substringAfter("MobiHandleNativeCallAction(").substringBefore(");"))
    }

    @Test
    fun callActionsReachThePageUntilItConfirms() {
        val controller = launch(
            Intent()
                .putExtra("call_action", "accept")
                .putExtra("call_id", "c1")
                .putExtra("conversation_id", "v1")
                .putExtra("from_user_id", "u1")
        )
        val webView = webViewOf(controller.get())
        val shadow = shadowOf(webView)
        // Calls onPageFinished directly, as the WebView would when the start page finishes
        // loading.
        val pageFinished = { shadow.webViewClient.onPageFinished(webView, "https://service.example") }
        val accept = handedAction(webView)
        assertEquals("accept", accept.getString("action"))
        assertEquals("c1", accept.getString("call_id"))
        assertEquals("v1", accept.getString("conversation_id"))
        assertEquals("u1", accept.getString("from_user_id"))
        // With no media_type extra, the action is handed over as audio.
        assertEquals("audio", accept.getString("media_type"))

        // The page had no handler yet: the action is handed again at the next page finish.
        val firstTry = shadow.lastEvaluatedJavascriptCallback
        // A result of "false" means the page had no handler yet.
        firstTry.onReceiveValue("false")
        pageFinished()
        // A new callback object shows that a new script was evaluated.
        assertNotSame(firstTry, shadow.lastEvaluatedJavascriptCallback)
        assertEquals("c1", handedAction(webView).getString("call_id"))

        // A newer action replaces it, and a late receipt of the older one leaves it pending.
        val acceptReceipt = shadow.lastEvaluatedJavascriptCallback
        controller.newIntent(
            Intent()
                .putExtra("call_action", "reject")
                .putExtra("call_id", "c2")
                .putExtra("media_type", "video")
        )
        assertEquals("reject", handedAction(webView).getString("action"))
        assertEquals("video", handedAction(webView).getString("media_type"))
        val rejectTry = shadow.lastEvaluatedJavascriptCallback
        // The older action's receipt arrives after it was replaced, so the reject action stays
        // pending.
        acceptReceipt.onReceiveValue("true")
        pageFinished()
        assertNotSame(rejectTry, shadow.lastEvaluatedJavascriptCallback)
        assertEquals("c2", handedAction(webView).getString("call_id"))

        // Once the page reports receipt, nothing is handed again.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        val delivered = shadow.lastEvaluatedJavascriptCallback
        pageFinished()
        controller.newIntent(Intent().putExtra("call_action", "dismiss"))
        // After a "true" receipt, neither a page finish nor a new dismiss intent evaluates another
        // script.
        assertSame(delivered, shadow.lastEvaluatedJavascriptCallback)

        // A delivered launch action is not handed again when the activity is recreated.
        val rotated = launch(Intent().putExtra("call_action", "accept"))
        // Confirms receipt of the launch action before the activity is recreated.
        shadowOf(webViewOf(rotated.get())).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        rotated.recreate()
        // The recreated activity hands no script to the page.
        assertNull(shadowOf(webViewOf(rotated.get())).lastEvaluatedJavascript)
    }

    @Test
    fun backWalksTheWebViewHistoryThenCloses() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        shadowOf(webView).pushEntryToHistory("https://service.example")
        shadowOf(webView).pushEntryToHistory("https://service.example/chat/1")

        fun pressBack() {
            // Sends both the key down and the key up, as a real back press does.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }

        pressBack()
        // The first back press steps the WebView back one history entry and does not close the
        // activity.
        assertEquals("https://service.example", webView.originalUrl)
        assertFalse(activity.isFinishing)

        pressBack()
        // With no history left, the next back press finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
