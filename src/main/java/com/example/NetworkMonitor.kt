/*
 * Reports whether the device can reach the internet, both as a stream of changes and as a one-off
 * check. The stream registers a connectivity callback for internet-capable networks and tracks the
 * set currently available, sending a value on each change; the one-off check looks only at the
 * active network.
 */
package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class NetworkMonitor(private val context: Context) {
    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Cold flow: each collector registers its own callback, and the callback is unregistered when
     * collection ends.
     */
    val isConnected: Flow<Boolean> = callbackFlow {
        // Losing one network leaves the device online while another one is still up.
        val networks = mutableSetOf<Network>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networks += network
                trySend(true)
            }
            override fun onLost(network: Network) {
                networks -= network
                // Example: with Wi-Fi and cellular both up, losing Wi-Fi leaves one entry, so true
                // is sent.
                trySend(networks.isNotEmpty())
            }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // Reflects only this network's capability, not the whole set; repeated equal
                // values are not filtered out.
                trySend(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
        // Seeds the stream with the stricter validated check before any callback fires.
        trySend(isNetworkAvailable())
        awaitClose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    fun isNetworkAvailable(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        
        // Strictly check if network has internet capability AND is validated by system
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && 
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
