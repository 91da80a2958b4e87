/*
 * Shared view of a found module; DeviceAtouch parses binary replies, DeviceDona parses JSON
 * replies.
 */
package pt.com.solbemex.ipsetup.discovery

interface Discoverable {

    val macAddressAsString: String

    /**
     * DeviceAtouch returns 39 or 40 bytes, DeviceDona returns 32.
     */
    fun toData(): ByteArray

    var rawData: ByteArray

    val layerType: LayerType
}
