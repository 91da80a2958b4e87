/*
 * Robolectric tests of the Atouch path: replies turned into list rows, the device screen that a
 * tap opens, the checks on its fields, and Apply sending new settings. Most tests launch through
 * the Modules rule. Its module process answers the search and prints each settings packet it
 * takes, and sentSettings reads those lines back. One test plays the module itself by sending
 * crafted replies to port 1500 on loopback. Another drives DiscovererAtouch directly to check that
 * a failed send still frees that port.
 */
package pt.com.solbemex.ipsetup

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.ActionBar

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import pt.com.solbemex.ipsetup.discovery.DiscovererAtouch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AtouchTest {

    /**
     * Starts nothing by itself; launch or start run the module process. After each test it
     * restores the broadcast address property, stops the process and waits until the discoverers'
     * ports can be bound again.
     */
    @get:Rule
    val modules = Modules()

    private lateinit var activity: MainActivity

    /**
     * Starts the module process with these options and returns once the first search shows three
     * rows and has ended, so later taps and field reads see a settled list.
     */
    private fun launch(vararg options: String) {
        activity = modules.launch(*options)
    }

    private fun field(id: Int) = activity.findViewById<EditText>(id)

    /**
     * Clicks the Apply menu item, which exists only while the device screen is open.
     */
    private fun apply() = shadowOf(activity).clickMenuItem(R.id.action_apply)

    private fun sentSettings() = modules.sentSettings("atouch")

    /** An Atouch reply as the module sends it: 35 bytes with the mask, 28 without; addresses last number first. */
    private fun reply(macEnd: Int, ip: String, port: Int, gateway: String, mask: String?): ByteArray {
        // Bytes that this builder does not write stay zero.
        val data = ByteArray(if (mask == null) 28 else 35)
        // Bytes 0 to 5 are the MAC. Only the last byte differs, so 0x31 gives 00:1A:2B:3C:4D:31 in
        // the row.
        byteArrayOf(0, 0x1a, 0x2b, 0x3c, 0x4d, macEnd.toByte()).copyInto(data)
        val put = { at: Int, address: String ->
            address.split(".").reversed().forEachIndexed { index, part -> data[at + index] = part.toInt().toByte() }
        }
        put(13, ip)
        // The port is stored low byte first. 5000 is 0x1388, so byte 17 gets 0x88 and byte 18 gets
        // 0x13; 4660 gives 0x34 then 0x12.
        data[17] = port.toByte()
        data[18] = (port shr 8).toByte()
        put(19, gateway)
        // Only a reply with a mask fills bytes 31 to 34; with null they stay zero.
        mask?.let { put(31, it) }
        return data
    }

    @Test
    fun repliesGiveOneWiredRowAMacAndALaterNewFirmwareReplySetsTheMask() {
        // No module process runs in this test. Resetting the companion makes this launch search as
        // a first launch does.
        Modules.freshProcess()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Thread.sleep(500) // the search's socket is bound
        // Sends two new MACs, then the first MAC again with a mask, then 30 and 36 bytes, lengths
        // of neither reply kind, which must add no row.
        DatagramSocket().use { socket ->
            for (data in listOf(
                reply(0x31, "10.1.2.31", 5000, "10.1.2.1", null),
                reply(0x32, "10.1.2.32", 4660, "10.1.2.254", "255.255.255.0"),
                reply(0x31, "10.1.2.31", 5000, "10.1.2.1", "255.255.0.0"),
                ByteArray(30), ByteArray(36)
            )) {
                socket.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), 1500))
            }
        }
        // Sorted because the replies may be handled in any order. Two rows, not three, show that
        // the repeated MAC kept a single row and that the odd lengths were ignored.
        assertEquals(
            listOf(
                "[ic_wired] 10.1.2.31  :  5000 | 00:1A:2B:3C:4D:31 • D-GATEWAY-IP",
                "[ic_wired] 10.1.2.32  :  4660 | 00:1A:2B:3C:4D:32 • D-GATEWAY-IP"
            ),
            Modules.awaitRows(activity, 2).sorted()
        )

        // The mask from the repeated reply reached the .31 device, and having a mask makes the
        // field editable.
        Modules.tap(activity, "10.1.2.31")
        assertEquals("255.255.0.0", field(R.id.editNetMask).text.toString())
        assertTrue(field(R.id.editNetMask).isEnabled)
    }

    @Test
    fun aTapOpensOneDeviceScreenAndBackReturnsToTheList() {
        launch("--atouch-old-firmware")
        Modules.tap(activity, "10.150.0.11")

        val actionBar = activity.supportActionBar!!
        assertEquals("Device", actionBar.title)
        assertTrue(actionBar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // The device screen swaps the search item for Apply.
        assertNull(activity.findViewById<View>(R.id.action_search))
        assertNotNull(activity.findViewById<View>(R.id.action_apply))
        // The screen shows the MAC in lower case, while the row shows it in upper case.
        assertEquals("00:1a:2b:3c:4d:01", activity.findViewById<TextView>(R.id.valueMac).text.toString())
        assertEquals("10.150.0.11", field(R.id.editIP).text.toString())
        assertEquals("5000", field(R.id.editPort).text.toString())
        assertEquals("10.150.0.1", field(R.id.editRouter).text.toString())
        assertFalse(field(R.id.editNetMask).isEnabled)

        // A second tap on the same title must not stack a second device screen.
        Modules.tap(activity, "10.150.0.11")
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        activity.onBackPressed()
        // Runs the queued fragment pop before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        // Back restores the list's title and removes the up arrow.
        assertEquals("IP Setup", actionBar.title)
        assertFalse(actionBar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    @Test
    fun wrongFieldsAreMarkedAndApplyThenSendsNothing() {
        launch()
        Modules.tap(activity, "10.150.0.11")
        // Each field gets a wrong value that must set its error, then a right one that must clear
        // it. 256 is above a part's range, 65536 is above the port range, three parts are too few,
        // and x is not a number.
        for ((id, wrong, right) in listOf(
            Triple(R.id.editIP, "10.150.0.256", "10.150.0.21"),
            Triple(R.id.editPort, "65536", "1"),
            Triple(R.id.editRouter, "10.150.0", "10.150.0.1"),
            Triple(R.id.editNetMask, "255.255.255.x", "255.255.255.0")
        )) {
            field(id).setText(wrong)
            assertNotNull(wrong, field(id).error)
            field(id).setText(right)
            assertNull(right, field(id).error)
        }
        // Port 0 is below 1, so the form ends with one error.
        field(R.id.editPort).setText("0")

        // Apply must only toast fix_errors, send nothing within 500 ms and keep the screen open.
        apply()
        assertEquals(activity.getString(R.string.fix_errors), ShadowToast.getTextOfLatestToast())
        Thread.sleep(500)
        assertEquals(emptyList<String>(), sentSettings())
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun applySendsTheNewSettingsClosesTheScreenAndSearchesAgain() {
        launch()
        // This equals the router field, so Apply asks nothing.
        Modules.setWifiGateway(activity, "10.150.0.1")
        Modules.tap(activity, "10.150.0.11")
        field(R.id.editIP).setText("10.150.0.21")
        field(R.id.editPort).setText("5001")
        field(R.id.editNetMask).setText("255.255.0.0")

        apply()
        assertEquals(activity.getString(R.string.apply_settings), ShadowToast.getTextOfLatestToast())
        Modules.await("the screen closes") { activity.supportFragmentManager.backStackEntryCount == 0 }
        // The wait message carries the module's output, so a timeout shows what it printed.
        Modules.await("the module takes the settings: ${modules.output}") { sentSettings().isNotEmpty() }
        // Without the old-firmware option, the packet is marked new firmware and carries the
        // edited mask.
        assertEquals(
            listOf("new settings: atouch 00:1a:2b:3c:4d:01 10.150.0.21:5001 gateway 10.150.0.1 mask 255.255.0.0 new firmware"),
            sentSettings()
        )

        // About 4 s after Apply the app searches again, and the row shows the new address and
        // port.
        Modules.await("the search 4 s later finds it: ${Modules.rows(activity)}") {
            "[ic_wired] 10.150.0.21  :  5001 | 00:1A:2B:3C:4D:01 • D-GATEWAY-IP" in Modules.rows(activity)
        }
        assertEquals(activity.getString(R.string.searching_devices), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anotherWifiGatewayAsksFirstAndCancelSendsNothingWhileFixSendsTheGateway() {
        launch("--atouch-old-firmware")
        Modules.setWifiGateway(activity, "10.150.0.254")
        Modules.tap(activity, "10.150.0.11")

        apply()
        // The negative button sends nothing and leaves the screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Thread.sleep(500)
        assertEquals(emptyList<String>(), sentSettings())
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        apply()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Router address", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Modules.await("the module takes the settings: ${modules.output}") { sentSettings().isNotEmpty() }
        assertEquals(
            listOf("new settings: atouch 00:1a:2b:3c:4d:01 10.150.0.11:5000 gateway 10.150.0.254 mask 255.255.255.0 old firmware"),
            sentSettings()
        )
        Modules.await("the search 4 s later") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.searching_devices)
        }
    }

    @Test
    fun applyWithNoRouteToTheNetworkStillFreesItsPortForTheNextSearch() {
        val route = arrayOf("unreachable", "10.150.9.0/24")
        ProcessBuilder("ip", "route", "add", *route).start().waitFor()
        System.setProperty(Modules.BROADCAST_ADDRESS, "10.150.9.255")
        val discoverer = DiscovererAtouch()
        try {
            // Sends without the UI; the failing send must still close the discoverer's socket.
            discoverer.sendData(ByteArray(39))
            Thread.sleep(500)
            // Throws if port 1500 is still bound, which fails the test.
            DatagramSocket(1500).close()
        } finally {
            // Removes the route even when the bind throws, so later tests keep their network.
            discoverer.stop()
            ProcessBuilder("ip", "route", "del", *route).start().waitFor()
        }
    }
}
