/*
 * Shows one discovered device's address settings for editing and sends the edited values back to
 * the device. The device is rebuilt from the raw bytes passed to newInstance, and its fields fill
 * four text inputs. The Apply menu item checks the inputs' error state, then compares the entered
 * router with the phone's Wi-Fi gateway. setDevice copies the inputs into the device, serializes
 * it, sends it through a DiscovererAtouch, leaves the screen and notifies the delegate. The
 * hosting MainActivity's action bar is changed while this view exists and restored in
 * onDestroyView.
 */
package pt.com.solbemex.ipsetup.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import pt.com.solbemex.ipsetup.MainActivity
import pt.com.solbemex.ipsetup.R
import pt.com.solbemex.ipsetup.discovery.DeviceAtouch
import pt.com.solbemex.ipsetup.discovery.DiscovererAtouch
import pt.com.solbemex.ipsetup.networkUtils.NetworkUtils

/**
 * Allows the user to edit a device IP settings.
 *
 * Use the [FragmentDeviceAtouch.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragmentDeviceAtouch : Fragment() {

    /**
     * Parsed from the argument bytes in onCreate and read afterwards without a check, so the
     * fragment must be created through newInstance.
     */
    private lateinit var device: DeviceAtouch
    /**
     * Set to the hosting MainActivity in onCreateView and told once settings have been sent.
     */
    var fragmentDelegate : DiscovererFragmentDelegate? = null

    private lateinit var valueIP : EditText
    private lateinit var valuePort : EditText
    private lateinit var valueRouter : EditText
    private lateinit var valueNetMask : EditText

    /**
     * Action bar title from before this screen, put back in onDestroyView.
     */
    private var actionBarTitle : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = this.arguments
        arguments?.let {
            // The key must match the one newInstance writes; missing bytes throw here.
            val rawData = arguments.getByteArray("deviceRawData")
            device = DeviceAtouch(rawData!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val mainActivity = activity as? MainActivity
        mainActivity?.let {
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // A null activity leaves the delegate null.
        fragmentDelegate = mainActivity
        // A title that is not a String is saved as null and later restored as null.
        actionBarTitle = mainActivity?.supportActionBar?.title as? String
        mainActivity?.let {
            it.supportActionBar?.title = resources.getString(R.string.device)
        }

        // Lets onCreateOptionsMenu hide search and add the apply item.
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_device_atouch, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Expects the activity to have already put action_search into this menu; the item is
        // hidden, not removed.
        val searchItem = menu.findItem(R.id.action_search)
        searchItem.isVisible = false

        inflater.inflate(R.menu.apply, menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textMAC = view.findViewById<TextView>(R.id.valueMac)
        textMAC.setText(device.macAddressAsString)

        valueIP = view.findViewById<EditText>(R.id.editIP)
        valueIP.setText(device.ipAddress, TextView.BufferType.EDITABLE)

        valuePort = view.findViewById<EditText>(R.id.editPort)
        valuePort.setText(device.ipPort.toString(), TextView.BufferType.EDITABLE)

        valueRouter = view.findViewById<EditText>(R.id.editRouter)
        valueRouter.setText(device.networkGateway, TextView.BufferType.EDITABLE)

        valueNetMask = view.findViewById<EditText>(R.id.editNetMask)
        valueNetMask.setText(device.networkMask, TextView.BufferType.EDITABLE)

        // When device.newFw is false the netmask cannot be edited, though its current value is
        // still shown and sent back.
        if (device.newFw == false) {
            valueNetMask.isEnabled = false
        }

        // Attached after the fields are filled, so the initial setText calls do not reach these
        // watchers.
        valueIP.addTextChangedListener(TextWatcherIPAddress(valueIP))
        valuePort.addTextChangedListener(TextWatcherPort(valuePort))
        valueRouter.addTextChangedListener(TextWatcherIPAddress(valueRouter))
        valueNetMask.addTextChangedListener(TextWatcherIPAddress(valueNetMask))
    }

    override fun onDestroyView() {

        val mainActivity = activity as? MainActivity
        mainActivity?.let {
            it.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
        mainActivity?.let {
            it.supportActionBar?.title = actionBarTitle
        }
        setHasOptionsMenu(false)

        // Hides the keyboard while the view still exists, before super tears it down.
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm!!.hideSoftInputFromWindow(view!!.windowToken, 0)

        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val mainActivity = (activity as? MainActivity)
        return when (item.itemId) {
            android.R.id.home -> {
                mainActivity?.onBackPressed()
                return true
            }
            R.id.action_apply -> {
                if (getEntriesHaveErrors() == true) {
                    Toast.makeText(mainActivity?.applicationContext, R.string.fix_errors, Toast.LENGTH_LONG).show()
                } else {
                    val routerAddress = NetworkUtils.getRouterAddressFrom(mainActivity!!)
                    if (routerAddress == valueRouter.text.toString() || routerAddress == "0.0.0.0") {
                        setDevice()
                    } else {

                        val alert = AlertDialog.Builder(mainActivity).create()
                        alert.setTitle("Router address")
                        alert.setMessage("The Router address is different from the one you want to set on the device.\n\nRouter: " + routerAddress + " Yours: " + valueRouter.text.toString())
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Fix") { dialog, _ -> valueRouter.setText(routerAddress)
                            dialog.dismiss()
                            setDevice() }
                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ignore") { dialog, _ ->
                            dialog.dismiss()
                            setDevice()
                        }
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { dialog, _ -> dialog.dismiss() }
                        alert.show()

                    }
                }
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    private fun setDevice() {
        Toast.makeText(activity?.applicationContext, R.string.apply_settings, Toast.LENGTH_LONG).show()

        // The inputs must be copied into device before toData serializes it.
        updateDeviceWithEditValues()
        val discoverer = DiscovererAtouch()
        discoverer.sendData(device.toData())

        // Leaves this screen first, then notifies the delegate.
        activity?.onBackPressed()
        fragmentDelegate?.onSetDevice()
    }

    private fun getEntriesHaveErrors() : Boolean {

        // Any non-null error on the four inputs counts, including the disabled netmask field.
        if (valueIP.error == null && valuePort.error == null && valueRouter.error == null && valueNetMask.error == null) {
            return false
        }

        return true
    }

    private fun updateDeviceWithEditValues() {
        device.ipAddress = valueIP.text.toString()
        // Integer.parseInt throws NumberFormatException on empty or non-numeric port text.
        device.ipPort = Integer.parseInt(valuePort.text.toString())
        device.networkGateway = valueRouter.text.toString()
        device.networkMask = valueNetMask.text.toString()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @return A new instance of fragment FragmentDeviceAtouch.
         */
        @JvmStatic
        fun newInstance(deviceRawData: ByteArray) =
                FragmentDeviceAtouch().apply {
                    // Stores the raw bytes under the key that onCreate reads back.
                    arguments = Bundle().apply {
                        putByteArray("deviceRawData", deviceRawData)
                    }
                }
    }
}
