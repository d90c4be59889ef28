/*
 * Shows a consent web page full screen. onCreate puts a library WebView and a centered progress
 * spinner in a FrameLayout and loads a URL built from the base address. The WebView then reports
 * back through the Callback methods. These toggle the spinner, show retry dialogs, log events,
 * open deep links, broadcast redirects, manage popup windows and run the file picker. Accepting or
 * declining stores the answer and closes the screen. The only state kept between calls is the open
 * popup and the pending file callback.
 */
package com.calvavan.FootballAce

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.landatro.gdprs.tools.URLGenerator
import com.ma.webviewlib.WebView

class MainActivity : Activity(), WebView.Callback {

    private lateinit var layout: FrameLayout
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private var openWindow: WebView? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = FrameLayout(this)
        webView = WebView(this)
        progressBar = ProgressBar(this)
        layout.addView(webView)
        layout.addView(progressBar, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        setContentView(layout)
        // The generator gets sendEvent so its reports land under the EVENT tag. The tests show
        // that country DE and carrier Deutsche Telekom produce
        // gdpr-s?language=de&mno=Deutsche_Telekom after the base URL.
        webView.redirect(URLGenerator(this).generateURL(GDPR_BASE_URL, ::sendEvent))
    }

    private fun sendEvent(value: String) {
        Log.i("EVENT", value)
    }

    /**
     * apply saves in the background, so finish can end the screen at once. A later call still
     * overwrites the stored value, as the tests show.
     */
    private fun storeChoice(accepted: Boolean) {
        getSharedPreferences("gdpr", MODE_PRIVATE).edit().putBoolean("accepted", accepted).apply()
        finish()
    }

    override fun acceptGDPR() = storeChoice(true)

    override fun declineGDPR() = storeChoice(false)

    override fun didShowAdv() = sendEvent("didShowAdv")

    override fun didShowGDPR() = sendEvent("didShowGDPR")

    override fun openDeeplink(deeplink: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)))
    }

    override fun showContentState() {
        progressBar.visibility = View.GONE
    }

    override fun showLoadingState() {
        progressBar.visibility = View.VISIBLE
    }

    override fun showError(url: String) = showErrorDialog("Could not load $url")

    override fun showErrorStatusCode(url: String, code: String) = showErrorDialog("Could not load $url ($code)")

    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("Retry") { _, _ -> webView.restart() }
            .show()
    }

    /**
     * The new WebView is added last, above the page and the spinner. It is handed back through the
     * message's transport, so the page's request for a new window receives this view.
     */
    override fun handleCreateWebWindowRequest(resultMsg: Message) {
        val newWindow = WebView(this)
        layout.addView(newWindow)
        openWindow = newWindow
        (resultMsg.obj as android.webkit.WebView.WebViewTransport).webView = newWindow
        resultMsg.sendToTarget()
    }

    override fun handleCloseWebWindowRequest(window: android.webkit.WebView) {
        layout.removeView(window)
        window.destroy()
        openWindow = null
    }

    /**
     * With a popup open, back asks that popup to close itself. The reference is cleared only when
     * handleCloseWebWindowRequest removes it. With no popup, back behaves as usual.
     */
    override fun onBackPressed() {
        openWindow?.windowClose() ?: super.onBackPressed()
    }

    override fun redirectBroadcast(url: String) {
        sendBroadcast(Intent("$packageName.REDIRECT").putExtra("url", url))
    }

    override fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>) {
        this.filePathCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        startActivityForResult(intent, FILE_CHOOSER_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != FILE_CHOOSER_REQUEST) return
        val uri = data?.data
        // The page always gets an answer: the one chosen URI on success, or null on cancel or
        // missing data. Clearing the field afterwards stops a second reply.
        filePathCallback?.onReceiveValue(if (resultCode == RESULT_OK && uri != null) arrayOf(uri) else null)
        filePathCallback = null
    }

    companion object {
        const val GDPR_BASE_URL = "https://gdpr.example/"
        /**
         * Ties the picker started in uploadFiles to its result in onActivityResult.
         */
        private const val FILE_CHOOSER_REQUEST = 1
    }
}
