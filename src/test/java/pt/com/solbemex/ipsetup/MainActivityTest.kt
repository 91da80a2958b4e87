package pt.com.solbemex.ipsetup

import android.view.View
import android.widget.ListView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsTheEmptyListAndSearchesOnlyOnTheFirstLaunch() {
        Modules.freshProcess()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("IP Setup", activity.supportActionBar!!.title)
        assertNotNull(activity.findViewById<View>(R.id.action_search))
        val list = activity.findViewById<ListView>(R.id.list_view)
        assertEquals(0, list.adapter.count)
        assertSame(activity.findViewById<View>(R.id.empty_view), list.emptyView)
        assertEquals(View.VISIBLE, list.emptyView.visibility)
        assertEquals(activity.getString(R.string.searching_devices), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, ShadowToast.shownToastCount())
        Modules.awaitSearchEnd()
    }
}
