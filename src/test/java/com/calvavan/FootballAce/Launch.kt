/*
 * Sets the network country and carrier from the country and carrier system properties, both empty
 * when unset. It then builds the activity and reads the first view inside the activity's own
 * frame.
 */
package com.calvavan.FootballAce

import android.content.Context
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric and prints the GDPR page URL it opens. */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {
        val telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // An empty country is allowed. The generator then reports empty sim iso and leaves
        // language blank.
        telephony.setNetworkCountryIso(System.getProperty("country", ""))
        telephony.setNetworkOperatorName(System.getProperty("carrier", ""))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Index 0 is the page WebView, because the progress bar is added after it.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        println(shadowOf(layout.getChildAt(0) as WebView).lastLoadedUrl)
    }
}
