package com.zennerel.common.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class Connection {

    companion object {

        /**
         * True when the active network reports internet capability; false with no network, no
         * connectivity service or no capabilities for it.
         */
        fun checkForInternet(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }
}
