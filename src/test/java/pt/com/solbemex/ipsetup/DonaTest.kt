package pt.com.solbemex.ipsetup

import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.io.PrintStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import pt.com.solbemex.ipsetup.discovery.DeviceAtouch
import pt.com.solbemex.ipsetup.discovery.DeviceDona
import pt.com.solbemex.ipsetup.ui.ViewAdaptable

@RunWith(RobolectricTestRunner::class)
class DonaTest {

    @get:Rule
    val modules = Modules()

    private lateinit var activity: MainActivity

    /** Returns the Dona and DPU rows. */
    private fun launch(vararg options: String): List<String> {
        activity = modules.launch(*options)
        // Atouch rows carry D-GATEWAY-IP and are dropped. Sorting keeps the result independent of
        // the order of replies.
        return Modules.rows(activity).filter { "D-GATEWAY-IP" !in it }.sorted()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun field(id: Int) = activity.findViewById<EditText>(id)

    private fun apply() = shadowOf(activity).clickMenuItem(R.id.action_apply)

    /**
     * Both kinds are joined, so a test sees a packet sent to either module.
     */
    private fun sentSettings() = modules.sentSettings("dona") + modules.sentSettings("dpu")

    @Test
    fun donaAndDpuRepliesGiveRowsTypedByMtypeAndDumpTheirSettings() {
        // Type 3 makes the Dona row WIFI SHUTTER, and with hardware 1.0 the DPU row reads DPU.
        assertEquals(
            listOf(
                "[ic_wired] 10.150.0.13 | 00:1A:2B:3C:4D:03 • DPU",
                "[ic_wireless] 10.150.0.12 | 00:1A:2B:3C:4D:02 • WIFI SHUTTER"
            ),
            launch("--dona-type", "3", "--dona-hw", "1.0")
        )

        val console = ByteArrayOutputStream()
        val out = System.out
        // Redirects standard output so the dump lines can be read back. The finally restores it
        // even if a dump throws.
        System.setOut(PrintStream(console, true))
        try {
            val list = activity.findViewById<ListView>(R.id.list_view)
            for (position in 0 until list.adapter.count) {
                // Each row's device is matched on its class, since the two dump methods belong to
                // different types.
                when (val device = (list.adapter.getItem(position) as ViewAdaptable).device) {
                    is DeviceAtouch -> device.dumpDeviceToConsole()
                    is DeviceDona -> device.dumpDeviceToConsole()
                }
            }
        } finally {
            System.setOut(out)
        }
        val lines = console.toString().lines()
        // containsAll lets other printed lines through, and the message shows all lines on
        // failure.
        assertTrue(lines.toString(), lines.containsAll(listOf(
            "ATOUCH DEVICE: 10.150.0.11:5000 | 10.150.0.1 | 255.255.255.0",
            "DONA DEVICE: 10.150.0.12 | DHCP false | 10.150.0.1 | 255.255.255.0",
            "DONA DEVICE: 10.150.0.13 | DHCP false | 10.150.0.1 | 255.255.255.0"
        )))
    }

    @Test
    fun oldFirmwareTakesTheTypeFromTheHardwareVersion() {
        // With firmware 1.1.0 the row type follows the hardware version, not the type option. Dona
        // hardware 2.3 gives WIFI OUTLET although the type is 0, and DPU hardware 0 gives D815.
        assertEquals(
            listOf(
                "[ic_wired] 10.150.0.13 | 00:1A:2B:3C:4D:03 • D815",
                "[ic_wireless] 10.150.0.12 | 00:1A:2B:3C:4D:02 • WIFI OUTLET"
            ),
            launch("--dona-fw", "1.1.0", "--dona-hw", "2.3", "--dona-type", "0", "--dpu-fw", "1.1.0", "--dpu-hw", "0")
        )
    }

    @Test
    fun aTapOpensTheDonaScreenWhereDhcpMakesTheAddressesReadOnly() {
        launch()
        Modules.tap(activity, "10.150.0.12")
        assertEquals("Device", activity.supportActionBar!!.title)
        // Values are read in the same order as the ids below.
        assertEquals(
            listOf("00:1a:2b:3c:4d:02", "10.150.0.12", "10.150.0.1", "255.255.255.0", "WIFI SHUTTER", "SN7777", "1.2.0", "2.1"),
            listOf(R.id.valueMac, R.id.editIP, R.id.editRouter, R.id.editNetMask, R.id.valueModel,
                R.id.valueSerial, R.id.valueFirmware, R.id.valueHardware).map(::text)
        )
        val dhcp = activity.findViewById<Switch>(R.id.dchpSwitch)
        val addresses = listOf(R.id.editIP, R.id.editRouter, R.id.editNetMask).map(::field)
        // On the Dona screen, DHCP starts enabled and off, with all three address fields editable.
        assertTrue(dhcp.isEnabled && !dhcp.isChecked && addresses.all { it.isEnabled })
        // Turning DHCP on disables the address fields, and turning it off enables them again.
        dhcp.performClick()
        assertTrue(addresses.none { it.isEnabled })
        dhcp.performClick()
        assertTrue(addresses.all { it.isEnabled })

        activity.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Modules.tap(activity, "10.150.0.13")
        // On the DPU's screen the switch is disabled.
        assertFalse(activity.findViewById<Switch>(R.id.dchpSwitch).isEnabled)
    }

    @Test
    fun oldFirmwareSendsNothing() {
        launch("--dona-fw", "1.1.0")
        Modules.tap(activity, "10.150.0.12")
        // Firmware 1.1.0 makes Apply toast old_firmware, and 500 ms is left for any packet to
        // arrive.
        apply()
        assertEquals(activity.getString(R.string.old_firmware), ShadowToast.getTextOfLatestToast())
        Thread.sleep(500)
        assertEquals(emptyList<String>(), sentSettings())
    }

    @Test
    fun applySendsThe32BytePacketOnTheModulesPortAndTheModuleTakesIt() {
        launch()
        // This equals the router field, so no gateway dialog stops this Apply.
        Modules.setWifiGateway(activity, "10.150.0.1")
        Modules.tap(activity, "10.150.0.13")
        // Three parts are not an IPv4 address, so Apply only toasts fix_errors.
        field(R.id.editIP).setText("10.150.0")
        apply()
        assertEquals(activity.getString(R.string.fix_errors), ShadowToast.getTextOfLatestToast())

        field(R.id.editIP).setText("10.150.0.23")
        field(R.id.editNetMask).setText("255.255.0.0")
        apply()
        assertEquals(activity.getString(R.string.apply_settings), ShadowToast.getTextOfLatestToast())
        Modules.await("the screen closes") { activity.supportFragmentManager.backStackEntryCount == 0 }
        Modules.await("the DPU takes the settings: ${modules.output}") { sentSettings().isNotEmpty() }
        // The DPU packet carries the new address and mask, DHCP off, and the device's type,
        // serial, hardware and firmware.
        assertEquals(
            listOf("new settings: dpu 00:1a:2b:3c:4d:03 10.150.0.23 gateway 10.150.0.1 mask 255.255.0.0 dhcp off type 0 serial SN7778 hw 1 fw 1.2.0"),
            sentSettings()
        )
        // The new address shows once the search after Apply has run.
        Modules.await("the search 4 s later finds it: ${Modules.rows(activity)}") {
            "[ic_wired] 10.150.0.23 | 00:1A:2B:3C:4D:03 • DPU" in Modules.rows(activity)
        }

        // With DHCP on, a router field unlike the phone's gateway asks nothing.
        Modules.awaitRows(activity, 3)
        // Waits until that search has freed its ports, so the next Apply can bind them.
        Modules.awaitSearchEnd()
        Modules.setWifiGateway(activity, "10.150.0.254")
        Modules.tap(activity, "10.150.0.12")
        // The switch starts off, so one click turns DHCP on.
        activity.findViewById<Switch>(R.id.dchpSwitch).performClick()
        apply()
        // Only the Dona filter is used, because the DPU packet is already in the output.
        Modules.await("the Dona module takes the settings: ${modules.output}") { modules.sentSettings("dona").isNotEmpty() }
        assertEquals(
            listOf("new settings: dona 00:1a:2b:3c:4d:02 10.150.0.12 gateway 10.150.0.1 mask 255.255.255.0 dhcp on type 3 serial SN7777 hw 2.1 fw 1.2.0"),
            modules.sentSettings("dona")
        )
        Modules.await("the search 4 s later") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.searching_devices)
        }
    }
}
