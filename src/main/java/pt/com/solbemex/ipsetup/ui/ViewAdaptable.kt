/*
 * Exposes what a device row shows and opens: icon, two text lines, a detail fragment and the
 * device.
 */
package pt.com.solbemex.ipsetup.ui

import androidx.fragment.app.Fragment

import pt.com.solbemex.ipsetup.discovery.Discoverable

interface ViewAdaptable {

    val iconId: Int

    val title: String

    val subTitle: String

    val fragment: Fragment

    val device: Discoverable
}
