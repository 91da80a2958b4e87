package pt.com.solbemex.ipsetup

import android.os.Looper
import android.widget.ListView
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command, not a test: Robolectric is the app's host here. It launches
 * MainActivity as the launcher does, lets its first search run, and prints what the list shows.
 * Surefire leaves it out of the test run unless it is named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("${activity.title}: ${ShadowToast.getTextOfLatestToast()}")
        // The search listens for replies for 2 s.
        Thread.sleep(2500)
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<ListView>(R.id.list_view)
        if (list.adapter.isEmpty) println((list.emptyView as TextView).text)
        Modules.rows(activity).forEach(::println)
    }
}
