/*
 * Keeps a lock-guarded free list of up to 20 messages: obtain pops one or allocates and fills it,
 * recycle clears it and pushes it back if room remains. Payloads are copied on entry and in
 * getPayload.
 */
package app.codec;

import java.util.Arrays;

public class PooledMessage {
    private static final Object POOL_LOCK = new Object();
    private static PooledMessage sPool;
    private static int sPoolSize = 0;
    private static final int MAX_POOL_SIZE = 20;

    private byte[] payload;
    private int code;
    public PooledMessage next;
    private long timestamp;
    private boolean inPool;
    private String label;

    private PooledMessage() {
    }

    public static PooledMessage obtain(String label, int code, byte[] payload, long timestamp) {
        final PooledMessage result;
        synchronized (POOL_LOCK) {
            if (sPool != null) {
                result = sPool;
                sPool = result.next;
                result.next = null;
                result.inPool = false;
                sPoolSize--;
            } else {
                result = new PooledMessage();
            }
        }
        result.label = label;
        result.code = code;
        // A null payload throws NullPointerException here, after the instance has already left the
        // pool.
        result.payload = Arrays.copyOf(payload, payload.length);
        result.timestamp = timestamp;
        return result;
    }

    public void recycle() {
        synchronized (POOL_LOCK) {
            // Guards against double recycle, so the same object is never pushed onto the list
            // twice.
            if (inPool) {
                return;
            }
            payload = null;
            code = 0;
            label = null;
            inPool = true;
            // With 20 already pooled, the object is marked recycled but dropped for garbage
            // collection.
            if (sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    public boolean isRecycled() {
        return inPool;
    }

    public byte[] getPayload() {
        return Arrays.copyOf(payload, payload.length);
    }

    public int getCode() {
        return code;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }
}
