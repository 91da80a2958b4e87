/*
 * Callback a fragment uses to report that device settings were sent.
 */
package pt.com.solbemex.ipsetup.ui

interface DiscovererFragmentDelegate {
    fun onSetDevice()
}
