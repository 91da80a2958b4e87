package pt.com.solbemex.ipsetup.discovery

/**
 *
 * Represent an Atouch wired module through its address response to a discover broadcast request
 *
 * @param   withData    the byte array with the mac, ip, ... information
 */

class DeviceAtouch(withData: ByteArray) : Discoverable {


    /** The six bytes mac address of the device. */
    var macAddress: ByteArray = ByteArray(6)

    override var rawData: ByteArray = ByteArray(35)

    /** The current running IP address of the device. */
    var ipAddress: String = "0.0.0.0"

    /** The IP port used to communicate with the device. */
    var ipPort: Int = 0

    /** The IP gateway of the Device. */
    var networkGateway: String = "0.0.0.0"

    /** The current IP mask of the Device
     *
     * Only available in new firmware versions.
     */
    var networkMask: String = ""

    /** The current IP data comes from a new fw device
     *
     * Only available in new firmware versions.
     */
    var newFw: Boolean = false

    init {
        if (withData.size == 28 || withData.size == 35) {
            rawData = withData
            macAddress = rawData.copyOfRange(0, 6)
            ipAddress = "%d.%d.%d.%d".format(
                rawData[16].toInt() and 0xff,
                rawData[15].toInt() and 0xff,
                rawData[14].toInt() and 0xff,
                rawData[13].toInt() and 0xff
            )
            ipPort = ((rawData[18].toInt() and 0xff) shl 8) + (rawData[17].toInt() and 0xff)
            networkGateway = "%d.%d.%d.%d".format(
                rawData[22].toInt() and 0xff,
                rawData[21].toInt() and 0xff,
                rawData[20].toInt() and 0xff,
                rawData[19].toInt() and 0xff
            )
            if (withData.size == 35) {
                networkMask = "%d.%d.%d.%d".format(
                    rawData[34].toInt() and 0xff,
                    rawData[33].toInt() and 0xff,
                    rawData[32].toInt() and 0xff,
                    rawData[31].toInt() and 0xff
                )
                newFw = true
            } else {
                networkMask = ""
            }
        }
    }

    override val layerType = LayerType.WIRED
    /**
     * Generates a string with the mac address of the device
     *
     * @return  a string with the mac
     */
    override val macAddressAsString
        get() = "%02x:%02x:%02x:%02x:%02x:%02x".format(
            macAddress[0],
            macAddress[1],
            macAddress[2],
            macAddress[3],
            macAddress[4],
            macAddress[5]
        )

    /**
     * Generate an Atouch discover response to be sent to the device
     *
     * @return the byte array to be sent
     */
    override fun toData(): ByteArray {
        val data: ByteArray = if (newFw) ByteArray(40) else ByteArray(39)
        if (newFw) {
            val maskParts = networkMask.split(".")
            for (index in 3 downTo 0) {
                data[39 - index] = (maskParts[index].toInt() and 0xFF).toByte()
            }
        }
        macAddress.copyInto(data, 0, 0, 6)

        val ipParts = ipAddress.split(".")
        for (index in 3 downTo 0) {
            data[21 - index] = (ipParts[index].toInt() and 0xFF).toByte()
        }

        data[22] = (ipPort and 0x00FF).toByte()
        data[23] = ((ipPort and 0xFF00) shr 8).toByte()

        val gatewayParts = networkGateway.split(".")
        for (index in 3 downTo 0) {
            data[27 - index] = (gatewayParts[index].toInt() and 0xFF).toByte()
        }

        return data
    }

    fun dumpDeviceToConsole() {
        println("=====================================================================================")
        println(
            "ATOUCH DEVICE: %s:%d | %s | %s".format(
                ipAddress,
                ipPort,
                networkGateway,
                networkMask
            )
        )
        println("=====================================================================================")
    }
}
