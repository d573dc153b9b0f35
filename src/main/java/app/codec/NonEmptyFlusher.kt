/*
 * On flush, passes the current elapsedRealtime timestamp to the callback, but only when entries is
 * not empty.
 */
package app.codec

import android.os.SystemClock

class NonEmptyFlusher<T>(
    val entries: Map<String, T>,
    val callback: (Long) -> Unit
) : ResultCallback<Void?> {
    override fun flush(v: Void?) {
        if (entries.isNotEmpty()) {
            callback.invoke(SystemClock.elapsedRealtime())
        }
    }
}
