/*
 * Robolectric tests of the list screen. The first launch searches once, the search item and a pull
 * clear the list and fill it again, and a recreated activity keeps its rows. freshProcess resets
 * MainActivity's companion, so each test's first launch counts as the process's first.
 */
package pt.com.solbemex.ipsetup

import android.os.Looper
import android.view.View
import android.widget.ListView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val modules = Modules()

    @Test
    fun launchShowsTheEmptyListAndSearchesOnlyOnTheFirstLaunch() {
        // No module process runs here, so the list stays empty and shows its empty view.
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
        // A second launch in the same process must not search, so no toast appears.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun searchAndPullToRefreshClearTheListAndFillItOnceAMac() {
        modules.start()
        Modules.freshProcess()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The module process answers with three devices, and each MAC gets one row.
        val found = Modules.awaitRows(activity, 3).sorted()
        assertEquals(3, found.size)

        ShadowToast.reset()
        shadowOf(activity).clickMenuItem(R.id.action_search)
        assertEquals(activity.getString(R.string.searching_devices), ShadowToast.getTextOfLatestToast())
        // The search clears the list at once, before any reply arrives.
        assertEquals(emptyList<String>(), Modules.rows(activity))
        assertEquals(found, Modules.awaitRows(activity, 3).sorted())

        ShadowToast.reset()
        pullDown(activity.swipeRefreshLayout)
        assertEquals(emptyList<String>(), Modules.rows(activity))
        assertEquals(found, Modules.awaitRows(activity, 3).sorted())
        // A pull searches without the toast but keeps the spinner on until the main looper has run
        // for 3 s.
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(activity.swipeRefreshLayout.isRefreshing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(activity.swipeRefreshLayout.isRefreshing)
    }

    @Test
    fun aRecreatedActivityKeepsItsRowsAndDoesNotSearchAgain() {
        modules.start()
        Modules.freshProcess()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val found = Modules.awaitRows(controller.get(), 3)

        ShadowToast.reset()
        controller.recreate()
        // The rows come back from the companion's list, and no new search shows a toast.
        assertEquals(found, Modules.rows(controller.get()))
        assertEquals(0, ShadowToast.shownToastCount())
    }

    /** What a pull does once its spinner has settled: refreshing on, then the refresh listener. */
    private fun pullDown(layout: SwipeRefreshLayout) {
        // A real pull turns refreshing on first, so this does the same before calling the
        // listener.
        layout.isRefreshing = true
        // The listener is private, so it is read by its field name; if that field is renamed,
        // getDeclaredField throws.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
