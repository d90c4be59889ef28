/*
 * Tests MainActivity and its library WebView under Robolectric. start() fakes a German carrier,
 * launches the activity and keeps its frame and page view. Each test drives these through the
 * shadow's WebViewClient or WebChromeClient and covers one Callback path: the bridge, the progress
 * bar, error dialogs, links, popups and the file chooser.
 */
package com.calvavan.FootballAce

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import com.ma.webviewlib.WebView
import com.ma.webviewlib.js.JavascriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Country DE is lowercased to language=de, and the space in the carrier becomes an underscore.
     */
    private val firstUrl = "https://gdpr.example/gdpr-s?language=de&mno=Deutsche_Telekom"
    private lateinit var activity: MainActivity
    private lateinit var layout: FrameLayout
    private lateinit var webView: WebView

    private fun start() {
        val app = RuntimeEnvironment.getApplication()
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setNetworkCountryIso("DE")
        telephony.setNetworkOperatorName("Deutsche Telekom")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity's FrameLayout is the only child of the content view. Inside it, the page
        // WebView is at index 0 and the progress bar at index 1.
        layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        webView = layout.getChildAt(0) as WebView
    }

    /**
     * These getters read the shadow again on each use, so they return the clients the WebView
     * installed during setup.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chromeClient get() = shadowOf(webView).webChromeClient
    private val lastUrl get() = shadowOf(webView).lastLoadedUrl

    /**
     * mainFrame decides whether an error counts for the whole page. The URL is always firstUrl.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(firstUrl)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host lookup failure passed to onReceivedError.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    @Test
    fun startOpensUrlBuiltFromNetworkCountryAndCarrier() {
        start()
        assertEquals(firstUrl, lastUrl)
        // Also checks that the page may never load plain HTTP content inside HTTPS.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    @Test
    fun bridgeStoresChoiceAndLogsEvents() {
        start()
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as JavascriptInterface
        bridge.didShowGDPR()
        bridge.didShowAdv()
        // Both events reach Log under EVENT, in the order they were called.
        assertEquals(listOf("didShowGDPR", "didShowAdv"), ShadowLog.getLogsForTag("EVENT").map { it.msg })
        bridge.acceptGDPR()
        val prefs = activity.getSharedPreferences("gdpr", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("accepted", false))
        // Declining after finish still writes false. The read uses true as its default, so the
        // assertion cannot pass on the default alone.
        assertTrue(activity.isFinishing)
        bridge.declineGDPR()
        assertFalse(prefs.getBoolean("accepted", true))
    }

    @Test
    fun progressShowsWhileLoading() {
        start()
        val progress = layout.getChildAt(1)
        client.onPageStarted(webView, firstUrl, null)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(webView, firstUrl)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun errorsShowDialogWhoseRetryRestarts() {
        start()
        client.onReceivedError(webView, request(false), error)
        // An error in a subframe must not raise a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Moving to another page first shows that Retry goes back to firstUrl and clears history,
        // rather than reloading the current page.
        client.shouldOverrideUrlLoading(webView, "https://gdpr.example/next")
        client.onReceivedError(webView, request(true), error)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs pending main-looper tasks so work queued by the click finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(firstUrl, lastUrl)
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        client.onReceivedHttpError(webView, request(true), WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null))
        // An HTTP 500 on the main frame shows a dialog whose message contains the code.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("500"))
    }

    @Test
    fun linksAreBroadcastAndLoaded() {
        start()
        // true means the WebView itself does not handle the link. The link is still broadcast as
        // packageName.REDIRECT with the url extra, and it is loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://gdpr.example/next"))
        val broadcast = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.single { it.action == "com.calvavan.FootballAce.REDIRECT" }
        assertEquals("https://gdpr.example/next", broadcast.getStringExtra("url"))
        assertEquals("https://gdpr.example/next", lastUrl)
    }

    @Test
    fun deepLinksOpenOutsideAndAreNotLoaded() {
        start()
        // A market link must leave through ACTION_VIEW while the page stays at firstUrl.
        webView.loadUrl("market://details?id=x")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("market://details?id=x", started.dataString)
        assertEquals(firstUrl, lastUrl)
    }

    @Test
    fun windowsOpenCloseOnBackAndAreRemoved() {
        start()
        // The message targets the main looper so that sendToTarget in handleCreateWebWindowRequest
        // has a handler. Its transport receives the new window.
        val msg = Message.obtain(Handler(Looper.getMainLooper()), 0, webView.WebViewTransport())
        assertTrue(chromeClient.onCreateWindow(webView, false, true, msg))
        val window = layout.getChildAt(2) as WebView
        assertEquals(window, (msg.obj as android.webkit.WebView.WebViewTransport).webView)
        activity.onBackPressed()
        // Back makes the popup run self.close(). The test then calls the close callback itself.
        assertEquals("javascript: (function() {self.close();})()", shadowOf(window).lastLoadedUrl)
        chromeClient.onCloseWindow(window)
        // Only the page and the spinner remain after removal.
        assertEquals(2, layout.childCount)
        assertTrue(shadowOf(window).wasDestroyCalled())
    }

    @Test
    fun fileChooserHandsOnChosenUriOrNull() {
        start()
        val results = mutableListOf<List<Uri>?>()
        val uri = Uri.parse("content://files/1")
        // Runs the chooser twice, first OK with a URI and then canceled with no data, expecting
        // [uri] and then null.
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(uri), Activity.RESULT_CANCELED to null)) {
            chromeClient.onShowFileChooser(webView, { results.add(it?.toList()) }, null)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
            shadowOf(activity).receiveResult(chooser, code, data)
        }
        assertEquals(listOf(listOf(uri), null), results)
    }
}
