/*
 * The start (README): runs MainActivity in Robolectric the way Android launches it, outside the
 * plain test run, and plays the page's part. System properties call_action, call_id,
 * conversation_id, from_user_id and media_type become extras of the launch intent; login and
 * logout pass a token to the MobiAndroid bridge, as the page does. It prints the app's Log lines,
 * the URL that the WebView loaded and the script last handed to the page, then destroys the
 * activity and waits for the device requests already queued.
 */
package com.fenroto.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        for (extra in listOf("call_action", "call_id", "conversation_id", "from_user_id", "media_type")) {
            System.getProperty(extra)?.let { intent.putExtra(extra, it) }
        }

        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val webView =
            activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("Loaded URL: ${shadowOf(webView).lastLoadedUrl}")
        shadowOf(webView).lastEvaluatedJavascript?.let { println("Script handed to the page:\n$it") }

        val bridge =
            shadowOf(webView).getJavascriptInterface("MobiAndroid") as MainActivity.MobiAndroidBridge
        println("MobiAndroid.getDeviceId(): ${bridge.getDeviceId()}")
        // The main looper runs the FCM token listener that queues the registration, before a
        // logout that the page makes later.
        System.getProperty("login")?.let { bridge.onLogin(it) }
        shadowOf(Looper.getMainLooper()).idle()
        System.getProperty("logout")?.let { bridge.onLogout(it) }

        controller.pause().stop().destroy()
        val executor = MainActivity::class.java.getDeclaredField("networkExecutor")
            .apply { isAccessible = true }
            .get(activity) as ExecutorService
        executor.awaitTermination(30, TimeUnit.SECONDS)
    }
}
