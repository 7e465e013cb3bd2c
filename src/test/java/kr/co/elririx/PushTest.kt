/*
 * Checks the push service that the manifest registers for the messaging event, driven the way the
 * push service drives it on a device. push() opens MainActivity through startApp, builds the
 * service, and hands it a message with a data map and a notification part. It then idles the main
 * looper so that work the service posted can reach the WebView, and it returns the last script the
 * page evaluated. That script is compared with script(), and the posted notifications are read
 * from the NotificationManager shadow. The token test reads GlobalApplication.INSTANCE afterwards.
 */
package kr.co.elririx

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import kr.co.elririx.fcm.MyFirebaseMessagingService
import kr.co.elririx.utils.GlobalApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 13 and 14: the push service, as the manifest registers it, handed a message or a new token by the host. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun service(): MyFirebaseMessagingService {
        // Resolves the messaging action within this package. The assert proves the manifest names
        // MyFirebaseMessagingService before the service is built and its onCreate runs.
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val registered = app.packageManager.resolveService(event, 0)!!.serviceInfo.name
        assertEquals(MyFirebaseMessagingService::class.java.name, registered)
        return Robolectric.buildService(MyFirebaseMessagingService::class.java, event).create().get()
    }

    /**
     * Every notification posted so far in this test.
     */
    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Hands [data] to the service while MainActivity is open; returns what the page was given. */
    private fun push(data: Map<String, String>): String {
        // MainActivity must be open before the message arrives, because the page is the first
        // place the data goes.
        val webView = startApp().second.findViewById<WebView>(R.id.webView)!!
        // The title and body here are the ones the first test expects to find in the notification.
        service().onMessageReceived(RemoteMessage(data, RemoteMessage.Notification("새 메시지", "안녕하세요")))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * The expected call for the page. JSONObject(data).toString() is run the same way on both
     * sides, so key order does not matter.
     */
    private fun script(data: Map<String, String>) =
        "__handleFcmMessage(JSON.parse(" + JSONObject.quote(JSONObject(data).toString()) + "))"

    @Test
    fun pushReachesThePageAndTheNotificationShade() {
        val data = mapOf("code" to "1000", "room" to "7")
        assertEquals(script(data), push(data))
        // single() fails unless exactly one notification was posted.
        val notification = notifications().single()
        // The notification uses channel "Dcro" and the app icon, and it copies its title and text
        // from the message's notification part.
        assertEquals("Dcro", notification.channelId)
        assertEquals(R.drawable.app_icon_512, notification.smallIcon.resId)
        assertEquals("새 메시지", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("안녕하세요", notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification opens MainActivity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun pushesCoded3001And3002ReachOnlyThePage() {
        // Codes 3001 and 3002 still reach the page, each as its own call. Across both codes no
        // notification may be posted.
        for (code in listOf("3001", "3002")) {
            val data = mapOf("code" to code)
            assertEquals(script(data), push(data))
        }
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun refreshedTokenIsKept() {
        // Lets the application's start work run first, so the token checked afterwards can only be
        // the one that onNewToken handed in.
        shadowOf(Looper.getMainLooper()).idle()
        service().onNewToken("token-2")
        assertEquals("token-2", GlobalApplication.INSTANCE.fcmToken)
    }
}
