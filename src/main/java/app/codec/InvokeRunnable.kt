/*
 * Wraps a Kotlin function as a Runnable that calls it on every run().
 */
package app.codec

public class InvokeRunnable(private val task: () -> Unit) : Runnable {
    override fun run() {
        task.invoke()
    }
}
