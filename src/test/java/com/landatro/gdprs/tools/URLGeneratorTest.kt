/*
 * Checks that an empty network country still produces a URL. The generator must send exactly one
 * empty sim iso event, leave language blank and still encode the carrier.
 */
package com.landatro.gdprs.tools

import android.content.Context
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class URLGeneratorTest {

    @Test
    fun emptyCountrySendsEventAndLeavesLanguageEmpty() {
        val context = RuntimeEnvironment.getApplication()
        val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setNetworkCountryIso("")
        telephony.setNetworkOperatorName("AT&T Mobility")
        val events = mutableListOf<String>()
        // The ampersand in AT&T Mobility is percent-encoded to %26 so it cannot split the query,
        // and the space becomes an underscore.
        assertEquals("https://base/gdpr-s?language=&mno=AT%26T_Mobility", URLGenerator(context).generateURL("https://base/") { events.add(it) })
        assertEquals(listOf("empty sim iso"), events)
    }
}
