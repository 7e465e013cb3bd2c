package kr.co.elririx

import android.os.Bundle
import android.os.Looper
import android.webkit.CookieSyncManager
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as Android does, with Robolectric as the host: the launcher intent opens SplashActivity,
 * 1.5 s pass, and the activity it starts is opened with that intent. [extras] are the launch intent's
 * (a tapped push's data). Returns the splash screen and what it opened.
 */
fun startApp(extras: Bundle? = null): Pair<SplashActivity, MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    // The host's part: a real WebView creates the CookieSyncManager that initWebView reads, Robolectric's does not
    CookieSyncManager.createInstance(context)
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    extras?.let { launch.putExtras(it) }
    val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    val next = shadowOf(splash).nextStartedActivity
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return Pair(splash, main)
}

/** The host's part: a real WebView tells its client when the page it loads starts and has loaded, Robolectric's does not. */
fun loadPage(main: MainActivity) {
    val webView = main.findViewById<WebView>(R.id.webView)
    val url = shadowOf(webView).lastLoadedUrl
    shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
    shadowOf(webView).webViewClient.onPageFinished(webView, url)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The README's start command: `mvn -q test -Dtest=AppStart` prints what the app shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val main = startApp().second
        loadPage(main)
        val webView = shadowOf(main.findViewById<WebView>(R.id.webView))
        println("MainActivity shows a WebView that loaded ${webView.lastLoadedUrl}")
        println("handed to the page: ${webView.lastEvaluatedJavascript}")
    }
}
