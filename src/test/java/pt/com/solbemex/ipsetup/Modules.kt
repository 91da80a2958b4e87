package pt.com.solbemex.ipsetup

import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import java.net.DatagramSocket
import java.util.Collections
import kotlin.concurrent.thread

import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The module stand-in (stubs/modules.sh) for one test, started by [start] and stopped after the
 * test, and what the tests share.
 */
class Modules : ExternalResource() {

    private var process: Process? = null
    private val broadcastAddress = System.getProperty(BROADCAST_ADDRESS)

    /** The lines that the stand-in printed. */
    val output: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    /** Starts the stand-in with modules.py's options and points the app at its link. */
    fun start(vararg options: String) {
        val started = ProcessBuilder("bash", "stubs/modules.sh", *options).redirectErrorStream(true).start()
        process = started
        thread { started.inputStream.bufferedReader().forEachLine { output.add(it) } }
        await("the stand-in is up: $output") { "modules ready" in output }
        System.setProperty(BROADCAST_ADDRESS, "10.150.0.255")
    }

    /** The settings packets that the stand-in took, such as "new settings: atouch ...". */
    fun sentSettings(module: String) = output.filter { it.startsWith("new settings: $module ") }

    /**
     * Starts the stand-in, launches MainActivity as on the first launch of the process, and waits
     * for its three rows and for the end of its search.
     */
    fun launch(vararg options: String): MainActivity {
        start(*options)
        freshProcess()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitRows(activity, 3)
        awaitSearchEnd()
        return activity
    }

    override fun after() {
        System.setProperty(BROADCAST_ADDRESS, broadcastAddress)
        process?.destroy()
        process?.waitFor()
        awaitSearchEnd()
    }

    companion object {
        const val BROADCAST_ADDRESS = "ipsetup.broadcastAddress"

        /** MainActivity's companion outlives one test; this makes the next launch a first one. */
        fun freshProcess() {
            val companionField = { name: String ->
                MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }
            }
            companionField("justStarted").setBoolean(null, true)
            (companionField("viewAdapters").get(null) as MutableList<*>).clear()
        }

        /** Runs the main looper until [done] holds, failing after 6 s. */
        fun await(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 6_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                assertTrue("timed out waiting until $what", System.currentTimeMillis() < deadline)
                Thread.sleep(50)
            }
        }

        /** Waits until no discoverer holds its port, so that the next one can bind it. */
        fun awaitSearchEnd() {
            val deadline = System.currentTimeMillis() + 10_000
            for (port in listOf(1500, 7777, 7778)) {
                while (runCatching { DatagramSocket(port).close() }.isFailure && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100)
                }
            }
        }

        /** What the list shows, a row a line: "[icon] title | subtitle". */
        fun rows(activity: MainActivity): List<String> {
            val list = activity.findViewById<ListView>(R.id.list_view)
            return (0 until list.adapter.count).map { position ->
                val row = list.adapter.getView(position, null, list)
                val icon = shadowOf(row.findViewById<ImageView>(R.id.icon).drawable).createdFromResId
                "[${activity.resources.getResourceEntryName(icon)}] ${row.findViewById<TextView>(R.id.title).text}" +
                        " | ${row.findViewById<TextView>(R.id.subtitle).text}"
            }
        }

        /** Taps the row whose title starts with [title], as a user does. */
        fun tap(activity: MainActivity, title: String) {
            val list = activity.findViewById<ListView>(R.id.list_view)
            val position = rows(activity).indexOfFirst { it.substringAfter("] ").startsWith(title) }
            list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** The host's part: the phone's Wi-Fi gateway, which Apply compares with the router field. */
        fun setWifiGateway(activity: MainActivity, address: String) {
            val parts = address.split(".").map { it.toInt() }
            val gateway = parts[0] or (parts[1] shl 8) or (parts[2] shl 16) or (parts[3] shl 24)
            val wifi = activity.applicationContext.getSystemService(WifiManager::class.java)
            shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { this.gateway = gateway })
        }

        /** Waits for [count] rows, and a little longer for any row too many. */
        fun awaitRows(activity: MainActivity, count: Int): List<String> {
            await("$count rows: ${rows(activity)}") { rows(activity).size >= count }
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            return rows(activity)
        }
    }
}
