/*
 * Exposes four methods to page JavaScript through the platform annotation and forwards each one
 * straight to the GdprCallback. The tests find it registered under the name Android.
 */
package com.ma.webviewlib.js

class JavascriptInterface(private val callback: GdprCallback) {

    @android.webkit.JavascriptInterface
    fun acceptGDPR() = callback.acceptGDPR()

    @android.webkit.JavascriptInterface
    fun declineGDPR() = callback.declineGDPR()

    @android.webkit.JavascriptInterface
    fun didShowAdv() = callback.didShowAdv()

    @android.webkit.JavascriptInterface
    fun didShowGDPR() = callback.didShowGDPR()
}
