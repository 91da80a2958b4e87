package pt.com.solbemex.ipsetup

import java.net.DatagramSocket

/** What the tests share: a fresh process for MainActivity, and the end of a search. */
object Modules {

    /** MainActivity's companion outlives one test; this makes the next launch a first one. */
    fun freshProcess() {
        val companionField = { name: String ->
            MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }
        }
        companionField("justStarted").setBoolean(null, true)
        (companionField("viewAdapters").get(null) as MutableList<*>).clear()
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
}
