/*
 * Builds a consent-page address from the carrier name and network country that TelephonyManager
 * reports; the optional sendEvent hook is told when no country is available.
 */
package com.landatro.gdprs.tools

import android.content.Context
import android.net.Uri
import android.telephony.TelephonyManager

import com.neovisionaries.i18n.CountryCode

import java.util.Locale

class URLGenerator(val context: Context) {

    fun generateURL(
        baseUrl: String,
        sendEvent: ((value: String) -> Unit)? = null
    ):String {

        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val carrierName = manager.networkOperatorName
        val networkCountryIso = manager.networkCountryIso

        // A blank ISO, or one CountryCode cannot match, leaves language empty, but only the blank
        // case calls sendEvent.
        val country = if(!networkCountryIso.isNullOrBlank()) {
            CountryCode.getByCodeIgnoreCase(networkCountryIso)?.alpha2?.lowercase(Locale.ROOT) ?: ""
        }else {
            sendEvent?.let { it("empty sim iso") }
            ""
        }

        // baseUrl is joined with no separator, so it must end with one; a carrier "Big Net"
        // becomes mno=Big_Net.
        return "${baseUrl}gdpr-s?language=${country}&mno=${Uri.encode(carrierName.replace( " ", "_" ))}"

    }
}
