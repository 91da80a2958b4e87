/*
 * Declares one operation, searchDevices, for starting a search for devices.
 */
package pt.com.solbemex.ipsetup.discovery

interface Broadcastable {
    fun searchDevices()
}
