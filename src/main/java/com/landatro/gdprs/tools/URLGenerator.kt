package com.landatro.gdprs.tools

import android.content.Context
import android.net.Uri
import android.telephony.TelephonyManager

import com.neovisionaries.i18n.CountryCode

import java.util.Locale

class URLGenerator(val context: Context) {

    fun generateURL(
        ual: String,
        sendEvent: ((value: String) -> Unit)? = null
    ):String {

        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val carrierName = manager.networkOperatorName
        val simCountryIso = manager.networkCountryIso

        val strSimCountry = if(!simCountryIso.isNullOrBlank()) {
            val c: CountryCode? = CountryCode.getByCodeIgnoreCase(simCountryIso)
            c?.alpha2?.lowercase(Locale.ROOT) ?: ""
        }else {
            sendEvent?.let { it("empty sim iso") }
            ""
        }

        return "${ual}gdpr-s?language=${strSimCountry}&mno=${Uri.encode(carrierName.replace( " ", "_" ))}"

    }
}
