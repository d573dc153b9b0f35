/*
 * Runs the given callback on the AsyncTask background thread and returns no result.
 */
package app.codec

import android.os.AsyncTask

class CallbackTask(val callback: () -> Unit) : AsyncTask<Void, Void, Void>() {
    override fun doInBackground(vararg params: Void?): Void? {
        callback()

        return null
    }
}
