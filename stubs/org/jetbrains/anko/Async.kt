/*
 * Stand-in for Anko's doAsync and uiThread (org.jetbrains.anko), which no registry here serves.
 * It holds just the two calls that this app makes: doAsync runs its block on a background thread,
 * and uiThread, inside that block, runs its own block on the main looper.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

/** The receiver of a doAsync block: it hands the caller on to uiThread. */
class AsyncContext<T>(val owner: T)

fun <T> T.doAsync(task: AsyncContext<T>.() -> Unit) {
    val context = AsyncContext(this)
    thread { context.task() }
}

fun <T> AsyncContext<T>.uiThread(block: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post { block(owner) }
}
