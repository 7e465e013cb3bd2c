/*
 * Exposes methods that scripts in a WebView page can call through the JavaScript interface. They
 * log login data, subscribe to or unsubscribe from push topics named in a JSON array, and clear
 * all cookies on logout. These calls arrive on a background thread, so any work on the WebView is
 * posted back to its own thread.
 */
package kr.co.elririx

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kr.co.elririx.utils.Dlog

class AndroidBridge {
    private val webView : WebView
    constructor(webView: WebView) {
        this.webView = webView
    }

    @JavascriptInterface
    fun login(data : String = "") {
        // The posted block only logs the data, on the main looper; nothing else is done with it.
        var handler = Handler(Looper.getMainLooper())
        handler.post{
            Dlog.d("login: ${data}")
        }
    }

    inner class ResultResponse {
        lateinit var topic : ArrayList<String>
    }

    @JavascriptInterface
    fun subTopic(data : String) {
        Log.i(this.javaClass.simpleName, "subTopic : ${data}")
        // The data must be a JSON array of strings: for example, ["a","b"] subscribes to
        // "/topics/a" and "/topics/b".
        var result : ArrayList<String> = Gson().fromJson(data, object: TypeToken<ArrayList<String>>() {}.type)
        Log.i(this.javaClass.simpleName, "subTopic size : ${result.size}")
        result.forEach({
            Log.i(javaClass.simpleName, "subTopic item : ${it}")
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/${it}")
        })
        // WebView methods must run on the WebView's thread, not the interface thread, so clearing
        // history is posted to it after the subscriptions are requested.
        webView.post(Runnable {
            webView.clearHistory()
        })
    }

    @JavascriptInterface
    fun unsubTopic(data : String) {
        Log.i(this.javaClass.simpleName, "unsubTopic : ${data}")
        var result : ArrayList<String> = Gson().fromJson(data, object: TypeToken<ArrayList<String>>() {}.type)
        Log.i(this.javaClass.simpleName, "unsubTopic size : ${result.size}")
        result.forEach({
            Log.i(javaClass.simpleName, "unsubTopic item : ${it}")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/${it}")
        })
    }

    //로그아웃
    @JavascriptInterface
    fun logout() {
        // The sync manager is created first, and its sync() call at the end flushes the cookie
        // removals to storage.
        val syncManager : CookieSyncManager = CookieSyncManager.createInstance(webView.context)
        val cookieManager : CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.removeSessionCookie() //세션 쿠키 (브라우저 종료시 삭제되는 쿠키) 삭제
        cookieManager.removeAllCookie() //모든 쿠키 삭제 (로그아웃시 무조건 삭제해도 되는 정보성 데이터)
        syncManager.sync()
    }

}
