/*
 * Pairs each connection layer, wired or wireless, with a drawable resource id.
 */
package pt.com.solbemex.ipsetup.discovery

import pt.com.solbemex.ipsetup.R

enum class LayerType(val resourceId: Int) {
    WIRED(R.drawable.ic_wired),
    WIRELESS(R.drawable.ic_wireless);
}
