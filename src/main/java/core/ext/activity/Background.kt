/*
 * ioDispatcher provides the IO dispatcher for callers to pass in. runInBackground launches one
 * coroutine on a new scope and loops over its attempts inside it.
 */
package core.ext.activity

import android.app.Activity
import android.util.Log

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun ioDispatcher(): CoroutineDispatcher = Dispatchers.IO

/**
 * Runs processCode on the dispatcher; a run that throws is tried again, up to times runs in all.
 */
fun Activity.runInBackground(dispatcher: CoroutineDispatcher, times: Int, processCode: () -> Unit) {
    CoroutineScope(dispatcher).launch {
        // Example with times 3: if processCode throws twice and then returns, runs 1 and 2 are
        // logged and run 3 ends the coroutine. If all three runs throw, three errors are logged
        // and nothing is rethrown. With times 0 or less the range is empty and processCode never
        // runs.
        for (run in 1..times) {
            try {
                processCode()
                return@launch
            } catch (e: Exception) {
                Log.e("runInBackground", "run $run of $times failed", e)
            }
        }
    }
}
