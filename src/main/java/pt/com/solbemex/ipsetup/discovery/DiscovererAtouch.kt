/*
 * Broadcasts a fixed token on UDP port 1500 and turns 35- or 28-byte replies into DeviceAtouch
 * objects passed to foundDevice on the UI thread. searchDevices opens the socket, sends twice, and
 * lets a timer close it after 2000 ms, which ends listening.
 */
package pt.com.solbemex.ipsetup.discovery

import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DiscovererAtouch: UdpBroadcaster(1500), Broadcastable {

    var foundDevice: ((DeviceAtouch) -> Unit)? = null

    internal val token: String = "1234567890123456789012345678901234567890"

    fun sendData(data: ByteArray) {
        doAsync {
            start()
            send(data)
            stop()
        }
    }

    override fun searchDevices() {
        doAsync {
            start()
            // Broadcast the full token, then the token without its last byte
            val bytes = token.toByteArray()
            send(bytes)
            send(bytes.copyOfRange(0, token.length - 1))
            // Non-daemon timer; cancelling it from its own task frees its thread once the socket
            // is closed.
            val timer = Timer("TimedAtouchBroadcasterStop", false)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    stop()
                    timer.cancel()
                }
            }, 2000)
        }
    }

    override fun onReceive(data: ByteArray) {

        // Only replies of the two known device packet lengths are handled
        if (data.size != 35 && data.size != 28) {
            return
        }

        val device = DeviceAtouch(data)

        doAsync {

            uiThread {
                foundDevice?.invoke(device)
            }
        }


    }
}
