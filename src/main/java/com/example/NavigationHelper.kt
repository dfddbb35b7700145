package com.example

import android.net.Uri

object NavigationHelper {
    
    /**
     * Determines if the provided URL should force a complete back-stack reset.
     * It checks for the hidden navigation query parameter 'app_reset=1'.
     */
    fun shouldResetBackStack(url: String?): Boolean {
        // Only the exact value "1" resets; "true", "0", no parameter or a blank URL give false.
        if (url.isNullOrBlank()) return false
        val uri = Uri.parse(url)
        // Links such as mailto: or about:blank have no query to read.
        val resetParam = if (uri.isHierarchical) uri.getQueryParameter("app_reset") else null
        return resetParam == "1"
    }
}
