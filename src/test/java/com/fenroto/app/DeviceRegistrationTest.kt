/*
 * Checks that the MobiAndroid bridge registers the device with the device API on login and
 * unregisters it on logout, using a DeviceApiServer that is started before each test and stopped
 * after it. Each test launches MainActivity under Robolectric and takes the bridge from its
 * WebView. It then calls onLogin or onLogout and reads what the server recorded: the devices map,
 * keyed by bearer token and then by device id, and the list of raw requests. Requests go out only
 * after the FCM token listener runs on the main looper, so waitFor idles that looper before
 * polling.
 */
package com.fenroto.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.fenroto.deviceapi.DeviceApiServer
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceRegistrationTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server with
     * empty devices and requests.
     */
    private val deviceApi = DeviceApiServer()

    @Before
    fun startDeviceApi() = deviceApi.start()

    @After
    fun stopDeviceApi() = deviceApi.stop()

    /**
     * Finds the WebView as the first child of the content view and returns the object registered
     * on it under the name MobiAndroid.
     */
    private fun launchBridge(): MainActivity.MobiAndroidBridge {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView =
            activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        return shadowOf(webView).getJavascriptInterface("MobiAndroid")
            as MainActivity.MobiAndroidBridge
    }

    /** Runs the main looper, where the FCM token listener runs, then polls the stand-in. */
    private fun waitFor(condition: () -> Boolean) {
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // Fails after 20 seconds, and the message lists every request received so far.
            check(System.currentTimeMillis() < deadline) { "Device API got ${deviceApi.requests}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun loginRegistersAndLogoutUnregistersTheDevice() {
        val bridge = launchBridge()
        val deviceId = bridge.getDeviceId()

        bridge.onLogin("jwt-1")
        // Reads null until the first register request for jwt-1 arrives.
        waitFor { deviceApi.devices["jwt-1"]?.containsKey(deviceId) == true }
        val registered = deviceApi.devices.getValue("jwt-1").getValue(deviceId)
        assertEquals("android", registered.getString("platform"))
        // The body must carry the same token that the messaging instance hands out.
        assertEquals(
            FirebaseMessaging.getInstance().token.result,
            registered.getString("fcm_token")
        )

        bridge.onLogout("jwt-1")
        // Unregister only removes the device id, so an empty map stays under jwt-1 and getValue
        // does not throw.
        waitFor { deviceApi.devices.getValue("jwt-1").isEmpty() }
        // Exactly two requests, one register and one unregister, so nothing was sent twice.
        assertEquals(2, deviceApi.requests.size)
    }

    @Test
    fun aBlankTokenSendsNothing() {
        val bridge = launchBridge()

        bridge.onLogin(" ")
        bridge.onLogout("")
        // A later valid login goes out after anything the blank ones queued.
        bridge.onLogin("jwt-2")
        waitFor { deviceApi.devices["jwt-2"] != null }

        assertEquals(listOf("jwt-2"), deviceApi.devices.keys.toList())
        // Exactly one request, so the blank login and blank logout sent nothing.
        assertEquals(1, deviceApi.requests.size)
    }
}
