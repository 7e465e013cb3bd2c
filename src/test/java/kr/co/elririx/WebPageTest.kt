/*
 * Drives MainActivity's WebView clients and its JavaScript bridge directly, with MainActivity
 * opened by startApp before each test. Links go through shouldOverrideUrlLoading via open(). Their
 * results are read from the next started activity, the URL last loaded, the latest dialog and the
 * latest toast. withoutPaymentApps makes the package manager resolve only a market entry and a
 * browser entry, which sends payment links down their not-installed paths. Tests that finish
 * MainActivity call start() again to get a fresh one. File picking depends on
 * ShadowFileChooserParams for parseResult.
 */
package kr.co.elririx

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Jobs 4 to 12: what the page does in MainActivity, opened as the start opens it. */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    /**
     * Set by start() before each test, and set again when a test calls start() itself. webView and
     * client belong to the same activity.
     */
    private lateinit var main: MainActivity
    private lateinit var webView: WebView
    private lateinit var client: WebViewClient

    @Before
    fun start() {
        main = startApp().second
        webView = main.findViewById(R.id.webView)!!
        client = shadowOf(webView).webViewClient
    }

    /**
     * Returns the client's answer: true means the client handled the URL and the WebView must not
     * load it.
     */
    private fun open(url: String) = client.shouldOverrideUrlLoading(webView, url)

    /**
     * Takes the next started intent off the shadow's queue, or null when none is left, so each
     * call sees a new start.
     */
    private fun started() = shadowOf(main).nextStartedActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The object the page reaches as "android".
     */
    private fun bridge() = shadowOf(webView).getJavascriptInterface("android") as AndroidBridge

    /**
     * Two package manager entries: the first answers market: links and the second answers http:
     * links.
     */
    private val store = ComponentName("com.android.vending", "com.android.vending.Store")
    private val browser = ComponentName("com.android.browser", "com.android.browser.Browser")

    /** From here on only what the package manager knows opens: the market app and the browser, and no payment app. */
    private fun withoutPaymentApps() {
        // With activity checking on, starting an intent that no entry resolves throws. That is
        // what sends app links into their not-installed branches.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        for ((app, scheme) in listOf(store to "market", browser to "http")) {
            shadowOf(main.packageManager).addActivityIfNotPresent(app)
            // Each entry gets a VIEW filter with the DEFAULT category, which implicit
            // startActivity intents need in order to match.
            shadowOf(main.packageManager).addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
    }

    /**
     * The newest dialog, cast to AlertDialog. The cast fails if the newest dialog is of another
     * kind.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(button: Int) {
        // Idling afterwards runs the work the button's listener posts, such as a toast or finish.
        dialog().getButton(button).performClick()
        idle()
    }

    @Test
    fun loadingScreenShowsWhileAPageLoads() {
        // The same dialog that onPageStarted shows must be dismissed by onPageFinished.
        client.onPageStarted(webView, "https://www.app.example/a", null)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        client.onPageFinished(webView, "https://www.app.example/a")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun linksOpenTheirApps() {
        // sms: opens with SENDTO and tel: opens with DIAL, each keeping the URL as its data.
        assertTrue(open("sms:0101234"))
        started().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("sms:0101234", it.dataString) }
        assertTrue(open("tel:0101234"))
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0101234", it.dataString) }
        // An https link loads in this WebView and starts no activity.
        assertTrue(open("https://www.app.example/b"))
        assertEquals("https://www.app.example/b", shadowOf(webView).lastLoadedUrl)
        assertNull(started())
        assertTrue(open("intent://pay?id=1#Intent;scheme=kb-acp;package=com.kbcard.cxh.appcard;end"))
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("kb-acp://pay?id=1", it.dataString) }
        assertFalse(main.isFinishing)
        // An intent URL without a package or a closing ";end" is not handled, so open returns
        // false.
        assertFalse(open("intent://pay#Intent;scheme=kb-acp"))
        // An ispmobile link is opened as it is, and MainActivity finishes after it.
        assertTrue(open("ispmobile://TID=1"))
        assertEquals("ispmobile://TID=1", started().dataString)
        assertTrue(main.isFinishing)
    }

    @Test
    fun missingIspAppOffersItsDownloadOrCancelsThePayment() {
        withoutPaymentApps()
        // With no app for ispmobile, the link is not handled and a dialog appears instead.
        assertFalse(open("ispmobile://TID=1"))
        click(DialogInterface.BUTTON_POSITIVE)
        // The positive button opens the download page over http, which the browser entry resolves,
        // and then closes MainActivity.
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp", it.dataString) }
        assertTrue(main.isFinishing)

        // The first MainActivity has finished, so a fresh one is needed. The negative button shows
        // the cancel toast and also finishes.
        start()
        assertFalse(open("ispmobile://TID=1"))
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("(-1)결제를 취소 하셨습니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)
    }

    @Test
    fun missingCardAppOffersItsMarketPageOrCancelsThePayment() {
        withoutPaymentApps()
        // A card link with no app shows a dialog whose message names that card.
        assertFalse(open("kb-acp://pay?id=1"))
        assertTrue(shadowOf(dialog()).message.startsWith("국민 앱카드 어플리케이션이 설치되어 있지 않습니다."))
        click(DialogInterface.BUTTON_POSITIVE)
        // The positive button opens the market details page for the card app's package, and
        // MainActivity stays open.
        assertEquals("market://details?id=com.kbcard.cxh.appcard", started().dataString)
        assertFalse(main.isFinishing)

        assertFalse(open("lotteappcard://pay"))
        assertTrue(shadowOf(dialog()).message.startsWith("롯데앱카드 어플리케이션이"))
        // The negative button cancels the payment with a toast and finishes.
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("(-1)결제를 취소 하셨습니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)

        start()
        // With the market entry removed, the market link cannot resolve. The positive button
        // therefore only shows a toast and opens nothing.
        shadowOf(main.packageManager).removeActivity(store)
        assertFalse(open("hanaansim://pay"))
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("하나SK 통합안심클릭설치 url이 올바르지 않습니다", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherMissingAppsAreSearchedInTheMarket() {
        withoutPaymentApps()
        // Links with no app and no dialog of their own are searched in the market. For this scheme
        // the query is a fixed package name, and for an intent URL it is the URL's package.
        assertTrue(open("droidxantivirusweb://check"))
        assertEquals("market://search?q=net.nshc.droidxantivirus", started().dataString)
        assertTrue(open("intent://pay#Intent;scheme=unknownpay;package=com.example.pay;end"))
        assertEquals("market://search?q=com.example.pay", started().dataString)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileInputHandsThePickedImagesToThePage() {
        // Collects each value the page's callback receives, in order.
        val picked = mutableListOf<Array<Uri>?>()
        // The page asks for several images.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        // Opens the chooser, checks that the picker it wraps picks from the image directory, and
        // then delivers the given result for the chooser's intent.
        fun choose(resultCode: Int, data: Intent?) {
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked.add(it) }, params))
            val chooser = shadowOf(main).nextStartedActivityForResult
            val picker = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_PICK, picker.action)
            assertEquals("vnd.android.cursor.dir/image", picker.type)
            shadowOf(main).receiveResult(chooser.intent, resultCode, data)
        }
        // Three results are delivered in turn: a ClipData of two items, a lone data Uri, and a
        // cancel with no intent.
        choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } })
        choose(Activity.RESULT_OK, Intent().setData(a))
        choose(Activity.RESULT_CANCELED, null)
        // Both ClipData items come back in order. The lone Uri gives one entry, and the cancel
        // gives null, not an empty array.
        assertArrayEquals(arrayOf(a, b), picked[0])
        assertArrayEquals(arrayOf(a), picked[1])
        assertNull(picked[2])
    }

    @Test
    fun backKeyGoesBackThenClosesOnASecondPress() {
        // The host's part: a real WebView records the pages it loaded, Robolectric's does not
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).lastLoadedUrl)
        // Two history entries exist, so the first back press has a page to go back to.
        open("https://www.app.example/b")
        shadowOf(webView).pushEntryToHistory("https://www.app.example/b")
        main.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // The next press only warns with a toast. The press after it closes the activity.
        main.onBackPressed()
        assertEquals("뒤로 버튼을 한 번 더 누르면 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun bridgeLoginLogsOnTheMainThread() {
        // login is called off the main thread, and its log line appears only after the main looper
        // idles, so the bridge hands the work to the main thread.
        Thread { bridge().login("user=1") }.apply { start(); join() }
        fun logged() = ShadowLog.getLogsForTag("hydok").any { it.msg.endsWith("]login: user=1") }
        assertFalse(logged())
        idle()
        assertTrue(logged())
    }

    @Test
    fun bridgeTopicsSubscribeAndUnsubscribe() {
        // subTopic takes a JSON array of names and subscribes each one as "/topics/<name>". After
        // idling, the page's history is cleared. unsubTopic removes only the names it is given.
        bridge().subTopic("[\"a\",\"b\"]")
        assertEquals(setOf("/topics/a", "/topics/b"), FirebaseMessaging.getInstance().topics)
        idle()
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        bridge().unsubTopic("[\"a\"]")
        assertEquals(setOf("/topics/b"), FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun bridgeLogoutRemovesAllCookies() {
        // One cookie is a session cookie and one has Max-Age. logout must remove both kinds.
        CookieManager.getInstance().setCookie("http://www.app.example/", "session=1")
        CookieManager.getInstance().setCookie("http://www.app.example/", "id=2; Max-Age=3600")
        bridge().logout()
        assertFalse(CookieManager.getInstance().hasCookies())
    }
}

/**
 * The host's part: on Android the WebView's provider reads the picker's result, and Robolectric has no provider.
 * As the provider does, a result other than OK gives nothing, else the picked Uri.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            if (resultCode != Activity.RESULT_OK) null else data?.data?.let { arrayOf(it) }
    }
}
