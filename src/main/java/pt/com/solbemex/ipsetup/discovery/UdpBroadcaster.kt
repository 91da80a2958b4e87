/*
 * Owns one UDP socket that both broadcasts and listens on the same port. start binds it and
 * launches a background loop that hands each received datagram to onReceive, which subclasses
 * override; stop closes the socket, which breaks the loop, and send only works between the two
 * calls.
 */
package pt.com.solbemex.ipsetup.discovery

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import org.jetbrains.anko.doAsync

open class UdpBroadcaster(private var port: Int) {

    var is_running: Boolean = false
        private set
    private lateinit var socket: DatagramSocket
    /**
     * The target address can be set through the ipsetup.broadcastAddress system property;
     * otherwise the limited broadcast address is used.
     */
    private val broadcastAddress: String = System.getProperty("ipsetup.broadcastAddress", "255.255.255.255")

    fun start() {

        if (is_running) {
            return
        }

        socket = DatagramSocket(port)
        socket.broadcast = true
        socket.reuseAddress = true
        is_running = true



        val packet = DatagramPacket(ByteArray(1500), 1500)
        doAsync {
            // Receive until stopped; closing the socket ends the loop
            while (is_running) {
                try {
                    socket.receive(packet)
                    // Copies only the received bytes, so a 28-byte reply yields a 28-element array
                    // even though the buffer holds 1500.
                    val result = packet.data.sliceArray(IntRange(0, packet.length - 1))
                    onReceive(result)
                } catch (e: IOException) {
                    break
                }
            }
        }

    }

    fun stop() {
        if (!is_running) {
            return
        }
        try {
            socket.close()
        } catch (e: SocketException) {
            println(String.format("UdpBroadcaster::stop::error: ", e.message))
        }
        is_running = false
    }

    fun send(data: ByteArray) {
        if (!is_running) {
            return
        }
        val packet = DatagramPacket(data, data.size, InetAddress.getByName(broadcastAddress), port)
        try {

            socket.send(packet)
        } catch (e: IOException) {
            println(String.format("UdpBroadcaser:send:error: %s", e.message))
        }

    }

    open fun onReceive(data: ByteArray) {
    }
}
