/*
 * Extends the platform WebView to show consent and web pages, and reports page, error, window and
 * consent events to a host that implements Callback. redirect records each address in stackUrl
 * before loading it, and restart reloads the first recorded address after clearing the list.
 * loadUrl hands any address that is neither a network nor a javascript: address to the host as a
 * deeplink instead of loading it. The WebViewClient routes link clicks through redirect, and page
 * script reaches acceptGDPR and the other GdprCallback methods through the object registered as
 * "Android".
 */
package com.ma.webviewlib

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient

import com.ma.webviewlib.js.GdprCallback
import com.ma.webviewlib.js.JavascriptInterface

class WebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : android.webkit.WebView(context, attrs, defStyleAttr),GdprCallback {

    /**
     * Holds every address passed to redirect, in order; only restart clears it.
     */
    private val stackUrl = mutableListOf<String>()

    /**
     * Throws NoSuchElementException if redirect has never been called.
     */
    val firstUrl: String
        get() = stackUrl.first()

    /**
     * The first address is read before clear, because firstUrl has nothing to return after
     * clearing; redirect then starts the list again with that single address.
     */
    fun restart() {
        val first = firstUrl
        stackUrl.clear()

        redirect(first)
        clearHistory()
    }

    /**
     * The hosting Context must implement Callback, or construction throws ClassCastException. It
     * is set again on attach and nulled on detach, so the safe calls drop events that arrive while
     * the view is detached.
     */
    var callback: Callback? = context as Callback

    interface Callback {
        fun acceptGDPR()
        fun declineGDPR()
        fun didShowAdv()
        fun didShowGDPR()
        fun openDeeplink(deeplink: String)
        fun showContentState()
        fun showError(url: String)
        fun showErrorStatusCode(url: String, code: String)
        fun handleCreateWebWindowRequest(resultMsg: Message)
        fun handleCloseWebWindowRequest(window: android.webkit.WebView)
        fun redirectBroadcast(url: String)
        fun showLoadingState()
        fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        callback = context as Callback
    }

    override fun onDetachedFromWindow() {
        callback = null
        super.onDetachedFromWindow()
    }

    /**
     * Recording comes first, so the entry is kept even when loadUrl passes the address to
     * openDeeplink rather than loading it.
     */
    fun redirect(url: String) {
        stackUrl.add(url)
        loadUrl(url)
    }

    /**
     * JavaScript and the "Android" interface let page script call the GdprCallback methods;
     * multiple-window support together with automatic window opening lets onCreateWindow be
     * reached.
     */
    init {
        setOverScrollMode(View.OVER_SCROLL_ALWAYS)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.userAgentString =  settings.userAgentString + " MobileAppClient/Android/0.9"
        Log.i("TEST2","user agent = "+settings.userAgentString)
        settings.allowFileAccessFromFileURLs = false;
        settings.allowUniversalAccessFromFileURLs = false;
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true

        setFocusableInTouchMode(true)

        settings.setSupportMultipleWindows(true);

        addJavascriptInterface(JavascriptInterface(this), "Android")

        // Remote debugging follows the app's debuggable flag, so it is on only in debuggable
        // builds.
        android.webkit.WebView.setWebContentsDebuggingEnabled((context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        // On API 21 and later, http resources inside https pages are blocked, and this view
        // accepts cookies, including third-party ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            CookieManager.getInstance().setAcceptCookie(true)
        }

        webViewClient = getCustomWebViewClient()
        webChromeClient = getCustomChromeClient()


        Log.e("TEST", "init")

    }

    /**
     * For example, a tel: or market: address fails both checks and goes to openDeeplink, while
     * http, https and javascript: addresses load normally.
     */
    override fun loadUrl(url: String) {
        Log.e("TEST", "loadUrl:" + url)

        if (!URLUtil.isNetworkUrl(url) && !URLUtil.isJavaScriptUrl(url)) {
            callback?.openDeeplink(url)
        } else {
            super.loadUrl(url)
        }
    }


    fun windowClose() {
        Log.e("TEST", "windowClose")
        // The javascript: scheme passes the check in loadUrl, so this runs in the current page.
        loadUrl("javascript: (function() {self.close();})()")
    }

    private fun getCustomWebViewClient(): WebViewClient {
        return object : WebViewClient() {



            override fun onPageStarted(
                view: android.webkit.WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                Log.e("TEST", "onPageStarted")

                callback?.showLoadingState()
            }

            override fun onPageFinished(
                view: android.webkit.WebView?,
                url: String?
            ) {
                super.onPageFinished(view, url)
                Log.e("TEST", "onPageFinished")
                callback?.showContentState()
            }

            override fun onReceivedError(
                    view: android.webkit.WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
            ) {
                Log.e("TEST", "onReceivedError")
                Log.e("onReceivedError", request.toString())
                Log.e("onReceivedError", error.toString())

                // Only main-frame failures reach the host, so a failed image or script does not
                // trigger the error screen; a missing current url is passed as an empty string.
                if (request.isForMainFrame) {
                    callback?.showError(view.url ?: "")
                    Log.e("onReceivedError", "showError")

                }
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                    view: android.webkit.WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse
            ) {
                if (request.isForMainFrame) {
                    callback?.showErrorStatusCode(view.url ?: "", errorResponse.statusCode.toString())
                }
                super.onReceivedHttpError(view, request, errorResponse)
            }


            /**
             * Returning true stops the WebView from loading the address itself; redirect records
             * and loads it instead, so non-network links also reach openDeeplink. The host hears
             * about every link first through redirectBroadcast.
             */
            override fun shouldOverrideUrlLoading(
                    view: android.webkit.WebView?,
                    url: String
            ): Boolean {
                Log.e("TEST", "shouldOverrideUrl:" + url)


                callback?.redirectBroadcast(url)
                redirect(url)

                return true
            }

        }

    }

    private fun getJSInjection() = "javascript: (" + injectJSReview() + ")()"


    private fun injectJSReview(): String {
        return injectJS()
    }

    private fun injectJS(): String {
        val inputStream = context.assets.open("injection.js")
        val buffer = inputStream.readBytes()
        val jsStr = String(buffer)
        inputStream.close()
        Log.i("JS", "success read JS file")
        return jsStr
    }

    private fun getCustomChromeClient() : WebChromeClient {
        return object  : WebChromeClient() {

            /**
             * Returning true claims the request, and the host receives filePathCallback so it can
             * deliver the chosen Uris.
             */
            override fun onShowFileChooser(
                webView: android.webkit.WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                callback?.uploadFiles(filePathCallback!!)

                Log.e("TEST", "uploadFiles")



                return true
            }


            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.e("TEST", "onConsoleMessage:" + consoleMessage.message())

                return super.onConsoleMessage(consoleMessage)
            }

            /**
             * Returning true promises a new window, so the host has to place a WebView in
             * resultMsg's transport and send the message.
             */
            override fun onCreateWindow(view: android.webkit.WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                Log.e("TEST", "onCreateWindow: "+resultMsg)
                callback?.handleCreateWebWindowRequest(resultMsg)

                return true
            }

            override fun onCloseWindow(window: android.webkit.WebView) {
                super.onCloseWindow(window)
                callback?.handleCloseWebWindowRequest(window)
            }
        }
    }

    /**
     * These four methods are called from page script through the "Android" interface and only
     * forward to the host.
     */
    override fun acceptGDPR() {
        Log.d("TEST_WEBVIEW","acceptGDPR")
        callback?.acceptGDPR()
    }

    override fun declineGDPR() {
        Log.d("TEST_WEBVIEW","declineGDPR")
        callback?.declineGDPR()
    }

    override fun didShowAdv() {
        Log.d("TEST_WEBVIEW","didShowAdv")
        callback?.didShowAdv()
    }

    override fun didShowGDPR() {
        Log.d("TEST_WEBVIEW","didShowGDPR")
        callback?.didShowGDPR()
    }
}
