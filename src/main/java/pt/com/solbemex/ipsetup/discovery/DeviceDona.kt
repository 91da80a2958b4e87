package pt.com.solbemex.ipsetup.discovery

import org.json.JSONObject

/**
 *
 * Represent a Dona wireless module through its address response to a discover request
 *
 * @param withData the JSON data with the mac, ip, ... information
 */
class DeviceDona(withData: ByteArray) : JSONObject(String(withData)), Discoverable {


    /** The mac address of the device. */
    var macAddress: String

    /** The current running IP address of the device. */
    var ipAddress: String

    /** The gateway of the module. */
    var networkGateway: String

    /** The network mask of the module. */
    var networkMask: String

    /** Whether the module uses DHCP. */
    var dhcp: Boolean

    /** The type of the module. */
    var moduleType: DonaDeviceType

    /** The serial number of the module. */
    var serialNumber: String

    /** Hw version. */
    var hwVersion: String

    /** Fw version. */
    var fwVersion: String

    override var rawData: ByteArray

    /** Whether the module runs a new firmware. */
    var newFw: Boolean

    init {
        macAddress = optString("MAC")
        ipAddress = optString("IP")
        networkGateway = optString("GW")
        networkMask = optString("MASK")
        dhcp = optInt("DHCP") == 1
        moduleType = getModuleType(optInt("MTYPE"))
        serialNumber = optString("SN")
        hwVersion = optString("HW")
        fwVersion = optString("FW")
        rawData = withData
        newFw = isNewFirmware()

        moduleType = if (newFw) {
            if (has("MTYPE")) { // if has mtype we check it
                getModuleType(optInt("MTYPE"))
            } else {
                DonaDeviceType.UNKNOWN
            }
        } else {
            getModelFromHardwareVersion()
        }
    }

    /** Maps a module type number to its type.
     *
     * @param type The type of the module.
     */
    fun getModuleType(type: Int): DonaDeviceType {
        return when (type) {
            0 -> DonaDeviceType.DPU
            1 -> DonaDeviceType.D815
            2 -> DonaDeviceType.D808
            3 -> DonaDeviceType.WIFI_SHUTTER
            4 -> DonaDeviceType.WIFI_LIGHT
            5 -> DonaDeviceType.WIFI_OUTLET
            else -> DonaDeviceType.UNKNOWN
        }
    }

    /** A three part fw version from 1.2 onwards is a new fw device. */
    private fun isNewFirmware(): Boolean {
        val fwNumbers = fwVersion.split(".")
        if (fwNumbers.size != 3) {
            return false
        }
        val first = Integer.parseInt(fwNumbers[0])
        val second = Integer.parseInt(fwNumbers[1])
        return !(first <= 1 && (first != 1 || second < 2))
    }

    /** If its old fw, then the model is given by the hardware version.
     */
    private fun getModelFromHardwareVersion(): DonaDeviceType {
        val hwNumbers = hwVersion.split(".")
        when (hwNumbers[0]) {
            "0" -> return DonaDeviceType.D815
            "1" -> return DonaDeviceType.D808
            "2" -> when (hwNumbers[1]) {
                "1" -> return DonaDeviceType.WIFI_SHUTTER
                "2" -> return DonaDeviceType.WIFI_LIGHT
                "3" -> return DonaDeviceType.WIFI_OUTLET
            }
        }
        return DonaDeviceType.UNKNOWN
    }

    val model: String get() {
        return moduleType.toString()
    }

    /**
     * Generate an Dona discover response to be sent to the device
     *
     * @return the byte array to be sent
     */
    override fun toData(): ByteArray {
        val data: ByteArray = ByteArray(32)

        val macParts = macAddress.split(":")
        for (index in 0..5) {
            data[index] = (macParts[index].toInt(16) and 0xFF).toByte()
        }
        data[6] = if (dhcp) 1 else 0
        val ipParts = ipAddress.split(".")
        for (index in 0..3) {
            data[7 + index] = (ipParts[index].toInt() and 0xFF).toByte()
        }
        val maskParts = networkMask.split(".")
        for (index in 0..3) {
            data[11 + index] = (maskParts[index].toInt() and 0xFF).toByte()
        }
        val gatewayParts = networkGateway.split(".")
        for (index in 0..3) {
            data[15 + index] = (gatewayParts[index].toInt() and 0xFF).toByte()
        }
        return data
    }

    override val layerType: LayerType
        get() = moduleType.getLayerType()

    override val macAddressAsString
        get() = macAddress

    fun dumpDeviceToConsole() {
        println("=====================================================================================")
        println(
            "DONA DEVICE: %s | DHCP %s | %s | %s".format(
                ipAddress,
                dhcp,
                networkGateway,
                networkMask
            )
        )
        println("=====================================================================================")
    }
}
