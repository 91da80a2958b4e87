/*
 * Adapts a DeviceDona for the device list, using the bare IP address as title and pairing the
 * upper-cased MAC with the model in the subtitle.
 */
package pt.com.solbemex.ipsetup.ui

import androidx.fragment.app.Fragment

import pt.com.solbemex.ipsetup.discovery.DeviceDona

class ViewAdapterDona
(override var device: DeviceDona) : ViewAdaptable {

    // The icon resource comes from the device's layer type.
    override val iconId: Int
        get() = device.layerType.resourceId

    override val title: String
        get() = device.ipAddress

    override val subTitle: String
        get() {
            return String.format("%s \u2022 %s", device.macAddress.toUpperCase(), device.model)
        }

    // A new instance on every call.
    override val fragment: Fragment
        get() = FragmentDeviceDona.newInstance(device.rawData)
}
