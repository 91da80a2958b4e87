/*
 * Activity that finds devices on the network and lists them, one row per MAC address. Three
 * discoverers report devices through callbacks, and each callback adds a row to the ListView
 * adapter only if no listed device has that MAC yet. Tapping a row opens that device's fragment. A
 * search clears the list and restarts every discoverer. Searches start on the first create, from
 * the menu, by swipe, and four seconds after onSetDevice.
 */
package pt.com.solbemex.ipsetup

import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import pt.com.solbemex.ipsetup.discovery.Broadcastable
import pt.com.solbemex.ipsetup.discovery.DeviceAtouch
import pt.com.solbemex.ipsetup.discovery.DeviceDona
import pt.com.solbemex.ipsetup.discovery.Discoverable
import pt.com.solbemex.ipsetup.discovery.DiscovererAtouch
import pt.com.solbemex.ipsetup.discovery.DiscovererDona
import pt.com.solbemex.ipsetup.ui.DiscovererFragmentDelegate
import pt.com.solbemex.ipsetup.ui.ListViewRowAdapter
import pt.com.solbemex.ipsetup.ui.ViewAdaptable
import pt.com.solbemex.ipsetup.ui.ViewAdapterAtouch
import pt.com.solbemex.ipsetup.ui.ViewAdapterDona

class MainActivity : AppCompatActivity(), DiscovererFragmentDelegate {

    private lateinit var listView: ListView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Holds the discoverers that searchDevices restarts, so setupDiscoverers must fill it before
     * any search runs.
     */
    private val discoverers = mutableListOf<Broadcastable>()


    override fun onCreate(savedInstanceState: Bundle?) {
        this.setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupDiscoverers()

        setupListView()

        setupSwipeLayout()

        // justStarted lives in the companion object, so only the first onCreate in the process
        // starts a search; a recreated activity keeps the existing list.
        if (justStarted) {
            justStarted = false
            searchDevices(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_search) {
            searchDevices(true)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * The callbacks read listView.adapter, so they rely on setupListView having set listView
     * before any device is reported.
     */
    fun setupDiscoverers() {
        val discovererAtouch = DiscovererAtouch()
        discovererAtouch.foundDevice = { device ->
            if (macAddresDoesNotExist(device)) {
                val adapter = listView.adapter as ListViewRowAdapter
                adapter.add(ViewAdapterAtouch(device))
            } else {
                val atouchDevice = getDeviceWithMacAddress(device.macAddressAsString) as DeviceAtouch
                // A repeat reply from a known MAC only upgrades newFw from false to true, taking
                // the network mask and the raw data (which the device screen reads) from that
                // reply; it never downgrades.
                if(!atouchDevice.newFw && device.newFw) {
                    atouchDevice.newFw = true
                    atouchDevice.networkMask = device.networkMask
                    atouchDevice.rawData = device.rawData
                }
            }
        }

        val discovererDona = DiscovererDona()
        discovererDona.foundDevice = { device ->
            if (macAddresDoesNotExist(device)) {
                val adapter = listView.adapter as ListViewRowAdapter
                adapter.add(ViewAdapterDona(device))
            }
        }

        // A second Dona discoverer, built with 7778, is handled the same way, so a device that
        // both Dona discoverers find still gets only one row.
        val dataLogger = DiscovererDona(7778)
        dataLogger.foundDevice = { device ->
            if (macAddresDoesNotExist(device)) {
                val adapter = listView.adapter as ListViewRowAdapter
                adapter.add(ViewAdapterDona(device))
            }
        }

        discoverers.apply {
            add(discovererAtouch)
            add(discovererDona)
            add(dataLogger)
        }

    }

    private fun setupListView() {
        listView = findViewById(R.id.list_view)
        // The adapter is given the companion's viewAdapters list, which macAddresDoesNotExist and
        // getDeviceWithMacAddress search directly.
        val adapter = ListViewRowAdapter(this, viewAdapters)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val viewAdaptable = listView.getItemAtPosition(position) as ViewAdaptable
            val manager = supportFragmentManager
            // A tap while a device view is already on the back stack is ignored.
            if (manager.backStackEntryCount < 1) { // avoid multiple entries of the same fragment

                manager.beginTransaction()
                    .replace(R.id.mainContainer, viewAdaptable.fragment)
                    .addToBackStack("DeviceView")
                    .commit()
            }
        }
        listView.emptyView = findViewById(R.id.empty_view)
    }

    private fun setupSwipeLayout() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener {
            searchDevices(false)
            // Handler() binds to the looper of the thread it is created on, which is the UI thread
            // in the refresh listener. The spinner stops after 3 seconds whether or not any device
            // has answered.
            val handler = Handler()
            val delayMillis: Long = 3000 // 3 seconds
            handler.postDelayed({
                swipeRefreshLayout.isRefreshing = false
            }, delayMillis)
        }
    }

    fun searchDevices(withToast: Boolean) {
        // Clearing first means only devices that answer this round are listed, and the MAC check
        // starts again from an empty list.
        clearListView()
        for (device in discoverers) {
            device.searchDevices()
        }
        if (withToast) Toast.makeText(applicationContext, R.string.searching_devices, Toast.LENGTH_SHORT).show()
    }

    fun clearListView() {
        val adapter = listView.adapter as ListViewRowAdapter
        adapter.clear()
    }

    /**
     * Scans viewAdapters and compares MAC strings exactly; an empty list gives true, and a MAC
     * already listed gives false.
     */
    fun macAddresDoesNotExist(device: Discoverable): Boolean {
        val currMacAddress = device.macAddressAsString
        return null == viewAdapters.firstOrNull {
            it.device.macAddressAsString == currMacAddress
        }
    }

    fun getDeviceWithMacAddress(mac: String): Discoverable? {
        return viewAdapters.firstOrNull { it.device.macAddressAsString == mac }?.device
    }

    override fun onSetDevice() {
        // run cancels the timer, so its thread ends after the one scheduled task. runOnUiThread is
        // needed because the task runs on the timer's thread and searchDevices changes the views.
        val timer = java.util.Timer("DelayedSearch", false)
        timer.schedule(object : java.util.TimerTask() {
            override fun run() {
                timer.cancel()
                runOnUiThread {
                    searchDevices(true)
                }
            }
        }, 4000) //4 seconds
    }

    companion object {
        /**
         * Being in the companion object, this list and justStarted are shared by every
         * MainActivity instance in the process.
         */
        private val viewAdapters = mutableListOf<ViewAdaptable>()
        private var justStarted = true
    }
}
