/*
 * Runs a block on a background thread through Android's AsyncTask and hands its result or thrown
 * error to callbacks in onPostExecute. execute uses the shared thread pool, executeOn takes any
 * executor, and createTask builds the task without starting it.
 */
package app.codec

import android.os.AsyncTask
import java.util.concurrent.Executor

fun <T> execute(block: () -> T, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) =
    executeOn(AsyncTask.THREAD_POOL_EXECUTOR, block, onError, onSuccess)

fun <T> executeOn(executor: Executor, block: () -> T, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) =
    createTask(block, onError, onSuccess)
        .executeOnExecutor(executor)

fun <T> createTask(block: () -> T, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) =
    object : AsyncTask<Void, Void, T>() {
        private lateinit var error: Throwable

        public override fun doInBackground(vararg obj: Void?): T? =
            try {
                block()
            } catch (e: Throwable) {
                this.error = e
                null
            }

        public override fun onPostExecute(t: T?) =
            t?.let { if (onSuccess(it) != null) Unit else Unit }
                ?: onError(error)
    }
