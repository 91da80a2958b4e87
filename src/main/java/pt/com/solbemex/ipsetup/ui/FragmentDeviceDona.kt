/*
 * Shows one discovered device that is rebuilt from raw bytes, lets the user edit its DHCP flag, IP
 * address, gateway and mask, and sends the edited record back over the network. newInstance packs
 * the bytes into the arguments, onCreate rebuilds the device from them, and onViewCreated fills
 * the views and attaches the listeners. The Apply menu action checks the firmware flag and the
 * field errors, and for static addressing it compares the gateway with the phone's router before
 * setDevice writes the fields into the device and sends it. The lateinit views must be bound by
 * onViewCreated before any menu action or listener runs.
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
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import pt.com.solbemex.ipsetup.MainActivity
import pt.com.solbemex.ipsetup.R
import pt.com.solbemex.ipsetup.discovery.DeviceDona
import pt.com.solbemex.ipsetup.discovery.DiscovererDona
import pt.com.solbemex.ipsetup.discovery.DonaDeviceType
import pt.com.solbemex.ipsetup.networkUtils.NetworkUtils

/**
 * Acts as the DHCP switch's listener so that toggling it enables or disables the three address
 * fields.
 */
class FragmentDeviceDona : Fragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Set to the hosting MainActivity in onCreateView, and told after the settings have been sent.
     */
    var fragmentDelegate: DiscovererFragmentDelegate? = null
    /**
     * Holds the activity's title from before this screen replaced it, so onDestroyView can put it
     * back.
     */
    private var actionBarTitle: String? = null
    private lateinit var device: DeviceDona

    // Views
    private lateinit var valueDhcp: Switch
    private lateinit var valueIP: EditText
    private lateinit var valueRouter: EditText
    private lateinit var valueNetMask: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key must match the one used in newInstance. The device is only set when
            // arguments exist, so the fragment has to be created through newInstance.
            device = DeviceDona(it.getByteArray("deviceRawData")!!)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        fragmentDelegate = activity as? MainActivity
        // The title is read before it is replaced below, and the cast keeps it only if it is a
        // String.
        actionBarTitle = (activity as? MainActivity)?.supportActionBar?.title as? String
        (activity as? MainActivity)?.supportActionBar?.setTitle(resources.getString(R.string.device))
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_device_dona, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Hides the activity's search item while the Apply menu is shown.
        menu.findItem(R.id.action_search).isVisible = false
        inflater.inflate(R.menu.apply, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = activity as? MainActivity
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }

            R.id.action_apply -> {

                // For devices without the new-firmware flag, only a toast is shown and nothing is
                // sent.
                if (device.newFw.not()) {
                    Toast.makeText(
                        activity?.applicationContext,
                        R.string.old_firmware,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    if (getEntriesHaveErrors()) {
                        Toast.makeText(
                            activity?.applicationContext,
                            R.string.fix_errors,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {

                        // With DHCP on, the router check is skipped because the address fields are
                        // disabled.
                        if (!valueDhcp.isChecked) {
                            val router = NetworkUtils.getRouterAddressFrom(activity!!)
                            if (router != valueRouter.text.toString() && router != "0.0.0.0") {
                                val alert = AlertDialog.Builder(activity).create()
                                alert.setTitle("Router address")
                                alert.setMessage(
                                    "The Router address is different from the one you want to set on " +
                                            "the device.\n\nRouter: " + router +
                                            " Yours: " + valueRouter.text.toString()
                                )
                                // Fix copies the phone's router into the field before setDevice,
                                // so updateDeviceWithEditValues sends that value.
                                alert.setButton(
                                    AlertDialog.BUTTON_POSITIVE,
                                    "Fix"
                                ) { dialog, _ ->
                                    valueRouter.setText(router)
                                    dialog.dismiss()
                                    setDevice()
                                }
                                alert.setButton(
                                    AlertDialog.BUTTON_NEUTRAL,
                                    "Ignore"
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                    setDevice()
                                }
                                // Cancel only closes the dialog, which leaves the device unsent
                                // and the screen open.
                                alert.setButton(
                                    AlertDialog.BUTTON_NEGATIVE,
                                    "Cancel"
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                alert.show()
                            } else {
                                setDevice()
                            }
                        } else {
                            setDevice()
                        }
                    }
                }

                // The Apply item is reported as handled on every path, including when it is
                // rejected.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setDevice() {
        // DPU modules are sent on port 7778 and all other types on port 7777.
        val port: Int = if (device.moduleType == DonaDeviceType.DPU) 7778 else 7777
        Toast.makeText(
            activity?.applicationContext,
            R.string.apply_settings,
            Toast.LENGTH_LONG
        ).show()
        // The edits must be copied into the device before toData, or the old values would be sent.
        updateDeviceWithEditValues()
        val dona = DiscovererDona(port)
        dona.sendData(device.toData())
        // Leaves this screen first, then notifies the delegate that the device was set.
        activity?.onBackPressed()
        fragmentDelegate?.onSetDevice()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textMac = view.findViewById<TextView>(R.id.valueMac)
        textMac.text = device.macAddress

        valueDhcp = view.findViewById<Switch>(R.id.dchpSwitch)
        valueDhcp.isChecked = device.dhcp
        // The DHCP switch cannot be changed on DPU modules.
        valueDhcp.isEnabled = device.moduleType != DonaDeviceType.DPU

        valueIP = view.findViewById<EditText>(R.id.editIP)
        valueIP.setText(device.ipAddress, TextView.BufferType.EDITABLE)

        valueRouter = view.findViewById<EditText>(R.id.editRouter)
        valueRouter.setText(device.networkGateway, TextView.BufferType.EDITABLE)

        valueNetMask = view.findViewById<EditText>(R.id.editNetMask)
        valueNetMask.setText(device.networkMask, TextView.BufferType.EDITABLE)

        val labelModel = view.findViewById<TextView>(R.id.valueModel)
        labelModel.text = device.model

        val textSerial = view.findViewById<TextView>(R.id.valueSerial)
        textSerial.text = device.serialNumber

        val textFirmware = view.findViewById<TextView>(R.id.valueFirmware)
        textFirmware.text = device.fwVersion

        val textHardware = view.findViewById<TextView>(R.id.valueHardware)
        textHardware.text = device.hwVersion

        // Sets the starting enable state directly, because the switch listener is only attached
        // afterwards.
        setEntriesEnableStatus(device.dhcp)

        // Listeners are attached after the fields are filled, so the initial setText and isChecked
        // calls do not fire them.
        valueDhcp.setOnCheckedChangeListener(this)
        valueIP.addTextChangedListener(TextWatcherIPAddress(valueIP))
        valueRouter.addTextChangedListener(TextWatcherIPAddress(valueRouter))
        valueNetMask.addTextChangedListener(TextWatcherIPAddress(valueNetMask))
    }

    override fun onDestroyView() {
        (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        (activity as? MainActivity)?.supportActionBar?.title = actionBarTitle
        setHasOptionsMenu(false)
        // The double-bang calls need the fragment to still have a context and a view here. The
        // keyboard left open by the edit fields is hidden before the view goes away.
        val imm =
            context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        super.onDestroyView()
    }

    private fun getEntriesHaveErrors(): Boolean {
        // Reports an error if any of the three address fields has error text set.
        return valueIP.error != null || valueRouter.error != null || valueNetMask.error != null
    }

    companion object {
        @JvmStatic
        fun newInstance(deviceRawData: ByteArray): FragmentDeviceDona {
            val fragment = FragmentDeviceDona()
            val args = Bundle()
            args.putByteArray("deviceRawData", deviceRawData)
            fragment.arguments = args
            return fragment
        }
    }

    // Listeners
    override fun onCheckedChanged(buttonView: CompoundButton?, checkState: Boolean) {
        setEntriesEnableStatus(checkState)
    }

    private fun updateDeviceWithEditValues() {
        device.ipAddress = valueIP.text.toString()
        // The DHCP flag is stored together with the address fields even when DHCP is on, so the
        // disabled fields still send their shown values.
        device.dhcp = valueDhcp.isChecked
        device.networkGateway = valueRouter.text.toString()
        device.networkMask = valueNetMask.text.toString()
    }

    private fun setEntriesEnableStatus(status: Boolean) {
        // A true status means DHCP is on, so the manual address fields are locked.
        if (status) {
            disableEntries()
        } else {
            enableEntries()
        }
    }

    private fun disableEntries() {
        valueIP.isEnabled = false
        valueRouter.isEnabled = false
        valueNetMask.isEnabled = false
    }

    private fun enableEntries() {
        valueIP.isEnabled = true
        valueRouter.isEnabled = true
        valueNetMask.isEnabled = true
    }
}
