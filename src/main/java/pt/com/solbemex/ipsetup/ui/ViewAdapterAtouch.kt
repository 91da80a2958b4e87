/*
 * Adapts a DeviceAtouch for the device list, building row text from its address, port and MAC, and
 * its detail fragment from its raw data.
 */
package pt.com.solbemex.ipsetup.ui

import androidx.fragment.app.Fragment

import pt.com.solbemex.ipsetup.discovery.DeviceAtouch

class ViewAdapterAtouch
(override var device: DeviceAtouch) : ViewAdaptable {

    override val iconId: Int
        get() = device.layerType.resourceId

    override val title: String
        get() = String.format("%s  :  %d", device.ipAddress, device.ipPort)

    override val subTitle: String
        get() {
            // The upper-cased MAC string, a bullet character, then a fixed label.
            return String.format("%s \u2022 D-GATEWAY-IP", device.macAddressAsString.toUpperCase())
        }

    // A new instance on every call.
    override val fragment: Fragment
        get() = FragmentDeviceAtouch.newInstance(device.rawData)
}
