/*
 * Grants a lock to one requester at a time, matching the owner by identity, with an optional
 * cooldown after each release. A failed acquire that comes after the cooldown has ended and more
 * than 20000 ms after the last grant throws an error carrying the current holder and the
 * timestamps.
 */
package app.codec

public class AcquireGate(
    private val clock: Clock = SystemClock2()
) {
    private var lockedAt: Long = 0L
    private var lockedUntil: Long = 0L
    private var holder: Any? = null

    private fun checkState(now: Long) {
        // This is reached only when the acquire failed, so once now >= lockedUntil the holder must
        // be non-null. With lockedAt = 1000 and now = 21001 it throws, while at now = 21000 it
        // just returns false.
        if (now >= lockedUntil && now > lockedAt + 20000) {
            throw IllegalStateException(
                StringDecoder.decodeChars("", 'E', '\u009f', '\u0000') + now +
                    StringDecoder.decodeString("", '\u00cb', '\u0003') + lockedAt +
                    StringDecoder.decodeChars("", '\u00eb', '\u0019', '\u0001') + lockedUntil +
                    StringDecoder.decodeString("", 'w', '\u0000') + holder
            )
        }
    }

    @Synchronized
    public fun tryAcquire(requester: Any): Boolean {
        val now: Long = clock.now()
        val acquired: Boolean = holder == null && now >= lockedUntil
        if (acquired) {
            lockedAt = now
            holder = requester
        } else {
            checkState(now)
        }
        return acquired
    }

    @Synchronized
    @JvmOverloads
    public fun release(owner: Any, cooldownMs: Long = 0L): Boolean {
        return if (holder === owner) {
            // The cooldown starts at release time, so release(owner, 500) at 3000 blocks every
            // requester until 3500.
            lockedUntil = clock.now() + cooldownMs
            holder = null
            true
        } else {
            false
        }
    }

    public fun isHeldBy(owner: Any): Boolean {
        return holder === owner
    }
}
