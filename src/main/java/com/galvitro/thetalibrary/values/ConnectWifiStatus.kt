/*
 * Lists the Wi-Fi connection states, from none through the connected variants.
 */
package com.galvitro.thetalibrary.values

enum class ConnectWifiStatus {
    DISCONNECTED,
    WIFI_CONNECTED,
    OSC1_CONNECTED,
    OSC2_CONNECTED,
    CL_CONNECTED
}
