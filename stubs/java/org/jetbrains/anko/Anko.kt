/*
 * Stand-in for the Anko helper library's commons (org.jetbrains.anko): only the extensions the app
 * calls - Context.ctx, Context.defaultSharedPreferences, doAsync with its AnkoAsyncContext,
 * Context.runOnUiThread and ViewGroup.childrenSequence().
 */
package org.jetbrains.anko

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The context itself. */
val Context.ctx: Context
    get() = this

/** The default shared preferences of this context's package. */
val Context.defaultSharedPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

/** The receiver of a [doAsync] task. */
class AnkoAsyncContext<T> internal constructor()

private val asyncExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "doAsync").apply { isDaemon = true }
}

/**
 * Runs [task] on a background thread. A throwable from the task goes to [exceptionHandler] when one
 * is given, and is then kept in the returned future.
 */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    // Unlike Anko's, this context keeps no reference to the receiver, so it offers no uiThread.
    val context = AnkoAsyncContext<T>()
    return asyncExecutor.submit<Unit> {
        try {
            context.task()
        } catch (thrown: Throwable) {
            exceptionHandler?.invoke(thrown)
            throw thrown
        }
    }
}

/** Runs [f] at once when called on the main thread, else posts it to the main looper. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f()
    } else {
        Handler(Looper.getMainLooper()).post { f() }
    }
}

/** The direct children of this group, in order. */
fun ViewGroup.childrenSequence(): Sequence<View> = (0 until childCount).asSequence().map { getChildAt(it) }
