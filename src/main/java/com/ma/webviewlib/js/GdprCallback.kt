/*
 * Events a page reports: accepting, declining, or showing an ad or the consent page.
 */
package com.ma.webviewlib.js

interface GdprCallback {
    fun acceptGDPR()
    fun declineGDPR()
    fun didShowAdv()
    fun didShowGDPR()
}
