/*
 * Checks the first three jobs on a Robolectric host: what GlobalApplication keeps when it starts,
 * how Dlog filters on its debug flag, and how a launch that carries push extras reaches
 * MainActivity and its WebView. The launch tests go through startApp, which opens the splash, lets
 * 1.5 s pass and builds MainActivity from the intent the splash started. loadPage then plays the
 * page's start and finish callbacks. The push must reach the page only after those callbacks.
 */
package kr.co.elririx

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import kr.co.elririx.utils.Dlog
import kr.co.elririx.utils.GlobalApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 1 to 3: the app start, the launch and the main screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun appStartKeepsTheDebugFlagAndThePushToken() {
        val app = RuntimeEnvironment.getApplication() as GlobalApplication
        // Runs whatever the application posted to the main thread at start, so its fields are read
        // after that work and not before.
        shadowOf(Looper.getMainLooper()).idle()
        // DEBUG_MODE must follow the FLAG_DEBUGGABLE bit of the application info: true exactly
        // when the build is debuggable.
        assertEquals(app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0, app.DEBUG_MODE)
        // The instance ID hands out one token per process as a completed Task, so reading it again
        // here must give the same token the app kept.
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result!!.token, app.fcmToken)
        assertTrue(app.fcmToken.isNotEmpty())
    }

    @Test
    fun dlogLogsOnlyInDebugMode() {
        // The flag is switched off and then on around two calls, so only the second message may
        // reach the "hydok" tag.
        GlobalApplication.INSTANCE.DEBUG_MODE = false
        Dlog.d("hidden")
        GlobalApplication.INSTANCE.DEBUG_MODE = true
        Dlog.d("shown")
        val logs = ShadowLog.getLogsForTag("hydok").map { it.msg }
        // Matching on the "]shown" suffix leaves room for a prefix that Dlog puts before the
        // message. Exactly one such entry must exist.
        assertEquals(1, logs.count { it.endsWith("]shown") })
        assertTrue(logs.none { it.contains("hidden") })
    }

    @Test
    fun launchHandsThePushDataToMainActivity() {
        // Extras as a tapped push would carry them, both as strings.
        val push = Bundle().apply { putString("code", "1000"); putString("room", "7") }
        val (splash, main) = startApp(push)
        // The splash shows a single TextView, the first child of its content view, holding the app
        // name.
        val shown = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals(splash.getString(R.string.app_name), shown.text)
        assertTrue(splash.isFinishing)
        // MainActivity receives the push extras as one JSON string under "json". Each extra
        // becomes a string field, so "7" stays "7" and does not become 7.
        val json = JSONObject(main.intent.getStringExtra("json")!!)
        assertEquals("1000", json.getString("code"))
        assertEquals("7", json.getString("room"))
    }

    @Test
    fun mainScreenLoadsTheWebAppWithTheBridgeAndHandsItThePush() {
        val main = startApp(Bundle().apply { putString("code", "1000") }).second
        val webView = main.findViewById<WebView>(R.id.webView)!!
        val shadow = shadowOf(webView)
        assertEquals("https://www.app.example/", shadow.lastLoadedUrl)
        // The bridge is registered under the name "android". The page needs JavaScript and DOM
        // storage turned on.
        assertTrue(shadow.getJavascriptInterface("android") is AndroidBridge)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val json = main.intent.getStringExtra("json")!!
        // Nothing is evaluated before the page has finished loading.
        assertNull(shadow.lastEvaluatedJavascript)
        loadPage(main)
        // JSONObject.quote turns the JSON text into a JavaScript string literal, and JSON.parse
        // turns it back into an object. For example, {"code":"1000"} is passed as
        // "{\"code\":\"1000\"}".
        assertEquals("__handleFcmMessage(JSON.parse(" + JSONObject.quote(json) + "))", shadow.lastEvaluatedJavascript)
    }
}
