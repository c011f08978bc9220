package app.country

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * The country used for the radio lists when the setup dialog stored none.
 */
class CountryNameProvider {

    companion object {
        /**
         * ISO-3166 alpha-2 code in upper case ("US"): the network's country, else the SIM's, else
         * the default locale's. Empty when none of them knows one.
         */
        fun getDefaultCountry(context: Context): String {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            val country = listOf(telephonyManager?.networkCountryIso, telephonyManager?.simCountryIso)
                .firstOrNull { it != null && it.length == 2 }
                ?: Locale.getDefault().country
            return country.uppercase(Locale.ROOT)
        }
    }
}
