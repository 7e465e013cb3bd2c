/*
 * Hosts a web page in a WebView and connects it to the device. Each page load shows a blocking
 * progress dialog. Links that are not web links are routed to the dialer, SMS or other apps;
 * payment-app links that cannot be opened fall back to install prompts or store searches. Push
 * payloads arrive through the static chatListener hook or as a "json" intent extra, and both paths
 * end in handleFcmMessage, which calls a JavaScript function in the page. File inputs open an
 * image picker whose result returns through onActivityResult to the stored callback. Dialogs use
 * the numeric-id showDialog/onCreateDialog mechanism, and DIALOG_CARDNM must be set before
 * DIALOG_CARDAPP is shown.
 */
package kr.co.elririx

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URISyntaxException
import java.util.Hashtable
import kotlinx.android.synthetic.main.activity_main.*
import kr.co.elririx.constract.ChatListener
import kr.co.elririx.fcm.MyFirebaseMessagingService
import kr.co.elririx.utils.Dlog
import org.json.JSONObject

/**
 * Implements ChatListener so the messaging service can push chat payloads straight into the page
 * shown here.
 */
class MainActivity : AppCompatActivity(), ChatListener {

    //웹뷰 대기화면
    private var DIALOG_PROGRESS_WEBVIEW = 0

    /**
     * Window in milliseconds for the double back press that exits. Presses at t=1000 and t=2500
     * are 1500 apart, which is within 2000, so the second one closes the activity.
     */
    private val FINISH_INTERVAL_TIME: Long = 2000
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always gives a large interval and only shows the toast.
     */
    private var backPressedTime: Long = 0

    /**
     * Set in onShowFileChooser and consumed and cleared in onActivityResult. The page's file input
     * stays pending until this callback receives a value.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that lets onActivityResult pick out the picker's result from other results.
     */
    private val FILECHOOSER_RESULTCODE = 11

    private val DIALOG_PROGRESS_MESSAGE = 1

    //ISP 앱 설치 얼럿 다이얼로그
    private val DIALOG_ISP = 2

    //카드 앱 설치 얼럿 다이얼로그
    private val DIALOG_CARDAPP = 3

    /**
     * Holds the ISP install dialog built in onCreateDialog.
     */
    private var mAlertDialog: AlertDialog? = null

    /**
     * Key into the two tables in getCardInstallAlertDialog. onCreateDialog reads it when
     * DIALOG_CARDAPP is built, so it has to be assigned before showDialog(DIALOG_CARDAPP) is
     * called.
     */
    private var DIALOG_CARDNM = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Stores this activity in a static field so pushes received while it is alive reach
        // onReviceChat.
        MyFirebaseMessagingService.chatListener = this

        initWebView()

        WebView.setWebContentsDebuggingEnabled(true)
    }

    /**
     * Can run on the messaging thread; handleFcmMessage moves the work to the main thread before
     * it touches the WebView.
     */
    override fun onReviceChat(data: String) {
        Dlog.d("chat Receive Listener")
        handleFcmMessage(data)
    }

    /**
     * 웹뷰 설정
     */
    private fun initWebView() {
        // Starts cookie syncing so the page's session cookies are kept across loads.
        val cookieSyncManager = CookieSyncManager.getInstance()
        cookieSyncManager.startSync()

        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.domStorageEnabled = true
        webView.settings.saveFormData = true
        webView.settings.builtInZoomControls = true
        webView.settings.setSupportZoom(true)
        // Exposes AndroidBridge to page scripts as the global object "android".
        webView.addJavascriptInterface(
            AndroidBridge(
                webView
            ), "android"
        )
        //파일 컨트롤 설정 추가
        webView.settings.allowFileAccess = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        //웹뷰 캐시 사용 안 함
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Lets the page ask for new windows; together with javaScriptCanOpenWindowsAutomatically,
        // script-opened windows are allowed.
        webView.settings.setSupportMultipleWindows(true)

        webView.loadUrl("https://www.app.example/")

        webView.webChromeClient = object : WebChromeClient() {
            // Keeps the callback and returns true, which tells the WebView the app will answer it
            // later in onActivityResult. The picker asks for images, allows multiple selection and
            // is restricted to one fixed package through setPackage.
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>
                , fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {
                mFilePathCallback = filePathCallback
                val i = Intent(Intent.ACTION_PICK)
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                i.type = "vnd.android.cursor.dir/image"
                i.setPackage("com.google.android.apps.photos")
                startActivityForResult(
                    Intent.createChooser(i, "Image Browser"),
                    FILECHOOSER_RESULTCODE
                )
                return true
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Each page start shows the non-cancelable loading dialog, and onPageFinished
                // dismisses it.
                showDialog(DIALOG_PROGRESS_WEBVIEW)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // After the first load, a payload that launched the activity from a notification
                // is delivered. The extra is removed so later page loads do not deliver it again.
                dismissDialog(DIALOG_PROGRESS_WEBVIEW)

                //처음 실행 시 FCM 메시지로 실행된 경우... 페이지 로드 후 메시지 전달
                val json = intent.getStringExtra("json")
                if (json != null) {
                    intent.removeExtra("json")
                    handleFcmMessage(json)
                }
            }

            // Routing order: sms and tel go to system apps, other non-web schemes go to external
            // apps, and http, https and javascript stay in this WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                var parsedUri: Uri
                var intent: Intent
                if (url.startsWith("sms:")) {
                    parsedUri = Uri.parse(url)
                    intent = Intent(Intent.ACTION_SENDTO, parsedUri)
                    startActivity(intent)
                    return true
                } else if (url.startsWith("tel:")) {
                    parsedUri = Uri.parse(url)
                    intent = Intent(Intent.ACTION_DIAL, parsedUri)
                    startActivity(intent)
                    return true
                } else if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith(
                        "javascript:"
                    )
                ) {
                    try {
                        // Parses intent-style URIs. If parsing throws, or dataString is null and
                        // the !! throws, false is returned and the WebView handles the URL itself.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        Dlog.d("<INICIS_TEST> intent getDataString : " + intent.dataString!!)
                    } catch (ex: Exception) {
                        Dlog.e("<INICIS_TEST> URI syntax error : " + url + ":" + ex.message)
                        return false
                    }
                    val excepPackage: String?
                    try {
                        // Builds a plain ACTION_VIEW from the data string alone, so the component
                        // and extras of the parsed intent are not carried over.
                        parsedUri = Uri.parse(intent.dataString!!)
                        intent = Intent(Intent.ACTION_VIEW, parsedUri)
                        startActivity(intent)
                        // For ispmobile links, this activity finishes once the external app has
                        // started.
                        if (url.startsWith("ispmobile://")) {
                            finish()
                        }
                        return true
                    } catch (e: Exception) {
                        // Reached when no app could take the link, or when anything else in the
                        // try threw. Each card branch blanks the page, records the card key, shows
                        // the install dialog and returns false.
                        if (url.startsWith("ispmobile://")) {
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr")
                            showDialog(DIALOG_ISP)
                            return false
                        } else if (intent.dataString!!.startsWith("hdcardappcardansimclick://")) {
                            DIALOG_CARDNM = "HYUNDAE"
                            Dlog.d("INIPAYMOBILE INIPAYMOBILE, 현대앱카드설치 ")
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr")
                            showDialog(DIALOG_CARDAPP)
                            return false
                        } else if (intent.dataString!!.startsWith("shinhan-sr-ansimclick://")) {
                            DIALOG_CARDNM = "SHINHAN"
                            Dlog.d("INIPAYMOBILE INIPAYMOBILE, 신한카드앱설치 ")
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr")
                            showDialog(DIALOG_CARDAPP)
                            return false
                        } else if (intent.dataString!!
                                .startsWith("mpocket.online.ansimclick://")
                        ) {
                            DIALOG_CARDNM = "SAMSUNG"
                            Dlog.d("INIPAYMOBILE INIPAYMOBILE, 삼성카드앱설치 ")
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr")
                            showDialog(DIALOG_CARDAPP)
                            return false
                        } else if (intent.dataString!!.startsWith("lottesmartpay://")) {
                            DIALOG_CARDNM = "LOTTE"
                            Dlog.d("INIPAYMOBILE INIPAYMOBILE, 롯데모바일결제 설치 ")
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr")
                            showDialog(DIALOG_CARDAPP)
                            return false
                        } else if (intent.dataString!!.startsWith("lotteappcard://")) {
                            DIALOG_CARDNM = "LOTTEAPPCARD"
                            Dlog.d("INIPAYMOBILE INIPAYMOBILE, 롯데앱카드 설치 ")
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr")
                            showDialog(DIALOG_CARDAPP)
                            return false
                        } else if (intent.dataString!!.startsWith("kb-acp://")) {
                            DIALOG_CARDNM = "KB"
                            Dlog.d("INIPAYMOBILE INIPAYMOBILE, KB카드앱설치 ")
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr")
                            showDialog(DIALOG_CARDAPP)
                            return false
                        } else if (intent.dataString!!.startsWith("hanaansim://")) {
                            DIALOG_CARDNM = "HANASK"
                            Dlog.d("INIPAYMOBILE INIPAYMOBILE, 하나카드앱설치 ")
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr")
                            showDialog(DIALOG_CARDAPP)
                            return false
                        } else if (intent.dataString!!.startsWith("droidxantivirusweb")) {
                            // droidxantivirusweb 문자열로 인입될시 마켓으로 이동
                            Dlog.d("<INIPAYMOBILE> ActivityNotFoundException, droidxantivirusweb 문자열로 인입될시 마켓으로 이동되는 예외 처리: ")
                            // Opens a store search for a fixed package instead of the failed link.
                            val marketUri = Uri.parse("market://search?q=net.nshc.droidxantivirus")
                            val marketIntent = Intent(Intent.ACTION_VIEW)
                            marketIntent.data = marketUri
                            try {
                                startActivity(marketIntent)
                            } catch (e1: ActivityNotFoundException) {
                                Dlog.d("<INIPAYMOBILE> droidxantivirusweb 마켓 이동 오류 : $e1")
                            }
                        } else if (url.startsWith("intent://")) {
                            Dlog.d("<INIPAYMOBILE> Custom URL (intent://) 로 인입될시 마켓으로 이동되는 예외 처리: ")
                            try {
                                val excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                excepPackage = excepIntent.getPackage()
                                Dlog.d("<INIPAYMOBILE> excepIntent getPackage : $excepPackage")
                                val marketIntent = Intent(Intent.ACTION_VIEW)
                                marketIntent.data = Uri.parse("market://search?q=$excepPackage")
                                startActivity(marketIntent)
                            } catch (e1: URISyntaxException) {
                                Dlog.d("<INIPAYMOBILE> INTENT:// 인입될시 예외 처리  오류 : $e1")
                            } catch (e1: ActivityNotFoundException) {
                                Dlog.d("<INIPAYMOBILE> INTENT:// 인입될시 예외 처리  오류 : $e1")
                            }

                        }
                        // The link counts as handled even when no fallback matched, so the WebView
                        // does not try to load it.
                        return true
                    }
                } else {
                    // Web and javascript URLs are loaded into the same WebView, so they never
                    // leave the app.
                    view.loadUrl(url)
                    return true
                }
            }
        }
    }

    /**
     * Called by the framework the first time an id is shown. The framework reuses the dialog
     * afterwards, except the card dialog, which removes itself on dismiss.
     */
    override fun onCreateDialog(id: Int): Dialog {
        // Non-cancelable, so only dismissDialog in onPageFinished closes it.
        if (id == DIALOG_PROGRESS_WEBVIEW) {
            val dialog = ProgressDialog(this)
            dialog.setMessage("로딩중입니다. \n잠시만 기다려주세요.")
            dialog.isIndeterminate = true
            dialog.setCancelable(false)
            return dialog
        } else if (id == DIALOG_ISP) {
            // Both buttons finish the activity: install after opening the download page, cancel
            // after a toast.
            mAlertDialog = AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("알림")
                .setMessage(
                    "모바일 ISP 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n취소를 누르면 결제가 취소 됩니다."
                )
                .setPositiveButton(
                    "설치",
                    DialogInterface.OnClickListener { dialog, which ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp")))
                        finish()
                    }).setNegativeButton("취소",
                    DialogInterface.OnClickListener { dialog, which ->
                        Toast.makeText(this@MainActivity, "(-1)결제를 취소 하셨습니다.", Toast.LENGTH_SHORT)
                            .show()
                        finish()
                    }).create()

            return mAlertDialog!!
        } else if (id == DIALOG_CARDAPP) {
            // Built from the current DIALOG_CARDNM, so the set order in shouldOverrideUrlLoading
            // matters.
            return getCardInstallAlertDialog(DIALOG_CARDNM)
        }

        return super.onCreateDialog(id)
    }

    /**
     * Two tables share the keys set in shouldOverrideUrlLoading: cardName gives the display name
     * and cardUrl gives the store link. A key must exist in both to give a proper message and
     * link.
     */
    private fun getCardInstallAlertDialog(cardname: String): AlertDialog {
        var cardName: Hashtable<String, String> = Hashtable()
        cardName["HYUNDAE"] = "현대 앱카드"
        cardName["SAMSUNG"] = "삼성 앱카드"
        cardName["LOTTE"] = "롯데 앱카드"
        cardName["LOTTEAPPCARD"] = "롯데앱카드"
        cardName["SHINHAN"] = "신한 앱카드"
        cardName["KB"] = "국민 앱카드"
        cardName["HANASK"] = "하나SK 통합안심클릭"

        var cardUrl: Hashtable<String, String> = Hashtable()
        cardUrl["HYUNDAE"] = "market://details?id=com.hyundaicard.appcard"
        cardUrl["SAMSUNG"] = "market://details?id=kr.co.samsungcard.mpocket"
        cardUrl["LOTTE"] = "market://details?id=com.lotte.lottesmartpay"
        cardUrl["LOTTEAPPCARD"] = "market://details?id=com.lcacApp"
        cardUrl["SHINHAN"] = "market://details?id=com.shcard.smartpay"
        cardUrl["KB"] = "market://details?id=com.kbcard.cxh.appcard"
        cardUrl["HANASK"] = "market://details?id=com.ilk.visa3d"

        // Install opens the store listing and leaves the activity open. Cancel shows a toast and
        // finishes it.
        return AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("알림")
            .setMessage(
                cardName[cardname] + " 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n취소를 누르면 결제가 취소 됩니다."
            )
            .setPositiveButton(
                "설치",
                DialogInterface.OnClickListener { dialog, which ->
                    val marketUri = Uri.parse(cardUrl[cardname])
                    val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
                    Log.i("pay-debug", "<INIPAYMOBILE> Call : $marketUri")
                    // A device without a store app throws ActivityNotFoundException, which is
                    // shown as a toast.
                    try {
                        startActivity(marketIntent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            this@MainActivity,
                            cardName[cardname].toString() + "설치 url이 올바르지 않습니다",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }).setNegativeButton("취소",
                DialogInterface.OnClickListener { dialog, which ->
                    Toast.makeText(this@MainActivity, "(-1)결제를 취소 하셨습니다.", Toast.LENGTH_SHORT).show()
                    finish()
                }).setOnDismissListener { removeDialog(DIALOG_CARDAPP) }.create()
    }

    /**
     * FCM 메시지 처리를 위해 javascript 로 메시지 전달
     */
    private fun handleFcmMessage(data: String) {
        // Posting to the main looper makes this callable from any thread, because WebView calls
        // must run on the UI thread.
        Handler(Looper.getMainLooper()).post {
            // quote turns the payload into a JavaScript string literal and the page parses it
            // back. Data {"a":1} becomes __handleFcmMessage(JSON.parse("{\"a\":1}")).
            val js = "__handleFcmMessage(JSON.parse(" + JSONObject.quote(data) + "))"
            Dlog.d(js)
            // Queues the evaluation on the view's own message queue, after any pending view work.
            webView.post {
                webView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * 파일 선택 후 결과 처리
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 5.0 이상에서의 프로세스
                if (data != null && data.clipData != null) {
                    val count = data.clipData!!.itemCount
                    val results = Array<Uri>(count) { idx ->
                        data.clipData!!.getItemAt(idx).uri
                    }

                    mFilePathCallback?.onReceiveValue(results)
                } else {
                    // Single picks and cancels go through parseResult, which maps a cancel or
                    // empty result to null, so the page learns that nothing was chosen.
                    mFilePathCallback?.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                            resultCode,
                            data
                        )
                    )
                }
            }

            // Cleared so a later result cannot reach an old callback.
            mFilePathCallback = null
        }
    }

    override fun onBackPressed() {
        // Page history is walked back first; the exit check applies only when there is no history
        // left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            val tempTime = System.currentTimeMillis()
            val intervalTime = tempTime - backPressedTime
            // A negative interval, from the clock moving backwards, is treated as a first press
            // and restarts the window.
            if (0 > intervalTime || FINISH_INTERVAL_TIME < intervalTime) {
                backPressedTime = tempTime
                Toast.makeText(
                    applicationContext,
                    "뒤로 버튼을 한 번 더 누르면 앱이 종료됩니다.", Toast.LENGTH_SHORT
                ).show()
            } else {
                super.onBackPressed()
            }
        }
    }
}
