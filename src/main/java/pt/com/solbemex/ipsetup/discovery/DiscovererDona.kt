/*
 * Broadcasts "domobroadcast" on a UDP port, 7777 by default, listens for 2000 ms, and turns other
 * replies into DeviceDona objects delivered to foundDevice on the UI thread. sendData opens, sends
 * and closes the socket in one background task.
 */
package pt.com.solbemex.ipsetup.discovery

import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DiscovererDona(port: Int = 7777) : UdpBroadcaster(port), Broadcastable {

    var foundDevice: ((DeviceDona) -> Unit)? = null

    internal val token: String = "domobroadcast";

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
            val bytes = token.toByteArray()
            send(bytes)
            val timer = Timer("TimedDonaBroadcasterStop", false)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    stop()
                    timer.cancel()
                }
            }, 2000)
        }
    }

    override fun onReceive(data: ByteArray) {

        // Ignore our own broadcast echo and 32-byte packets
        if (data.size == token.length || data.size == 32) {
            return
        }

        val device = DeviceDona(data)

        doAsync {

            uiThread {
                foundDevice?.invoke(device)
            }
        }


    }
}
