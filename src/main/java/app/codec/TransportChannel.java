/*
 * Abstract transport channel with three type codes, a factory, and abstract transceive and
 * listener hooks.
 */
package app.codec;

public abstract class TransportChannel {
    public static final byte TYPE_BYTES = 1;
    public static final byte TYPE_STREAM = 2;
    public static final byte TYPE_SHORTS = 3;
    /**
     * Ignores the reserved flag and does not check type, returning a DefaultTransportChannel built
     * with it.
     */
    public static final TransportChannel create(final byte type, final boolean reserved) throws ChannelException {
        return new DefaultTransportChannel(type);
    }
    public abstract byte getType();
    public abstract short transceive(
            byte[] inBuf,
            short inOffset,
            short inLen,
            byte[] outBuf,
            short outOffset
    ) throws ChannelException;
    public abstract void setListener(ChannelListener listener) throws ChannelException;
}
