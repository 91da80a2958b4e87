/*
 * Reads the phone's current Wi-Fi DHCP gateway and renders packed IPv4 integers as dotted-decimal
 * text, lowest byte first.
 */
package pt.com.solbemex.ipsetup.networkUtils

import android.content.Context
import android.net.wifi.WifiManager

import androidx.fragment.app.FragmentActivity

class NetworkUtils {

    companion object {

        @JvmStatic
        fun getRouterAddressFrom(activity: FragmentActivity?): String {
            val wifiManager = activity!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val dhcpInfo = wifiManager.dhcpInfo
            return addressToString(dhcpInfo.gateway).toString()
        }

        /**
         * Formats an IPv4 address stored in little-endian order as dotted decimal.
         */
        @JvmStatic
        fun addressToString(addr: Int): StringBuffer {
            return StringBuffer().append(addr and 0xff).append('.')
                    .append(addr ushr 8 and 0xff).append('.')
                    .append(addr ushr 16 and 0xff).append('.')
                    .append(addr ushr 24 and 0xff)
        }

    }

}
