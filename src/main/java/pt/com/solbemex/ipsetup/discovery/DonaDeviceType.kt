/*
 * Lists the Dona device kinds, each with a numeric code and the connection layer it reports; the
 * wireless kinds also give a display name with a space.
 */
package pt.com.solbemex.ipsetup.discovery

/**
 * value is the numeric code of each kind; toString falls back to the constant name, such as D815,
 * unless a constant overrides it.
 */
enum class DonaDeviceType(val value: Int) {
    DPU(0) {
        override fun getLayerType(): LayerType = LayerType.WIRED
    },
    D815(1) {
        override fun getLayerType(): LayerType = LayerType.WIRED
    },
    D808(2) {
        override fun getLayerType(): LayerType = LayerType.WIRED
    },
    WIFI_SHUTTER(3) {
        override fun getLayerType(): LayerType = LayerType.WIRELESS
        override fun toString(): String = "WIFI SHUTTER"
    },
    WIFI_LIGHT(4) {
        override fun getLayerType(): LayerType = LayerType.WIRELESS
        override fun toString(): String = "WIFI LIGHT"
    },
    WIFI_OUTLET(5) {
        override fun getLayerType(): LayerType = LayerType.WIRELESS
        override fun toString(): String = "WIFI OUTLET"
    },
    UNKNOWN(0xFF) {
        override fun getLayerType(): LayerType = LayerType.WIRED
    };

    abstract fun getLayerType(): LayerType
}
