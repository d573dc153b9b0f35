package app.codec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyChannel extends PageBuffer {
    private static final Logger LOG = LoggerFactory.getLogger(LegacyChannel.class);
    private ContextAccess cipher2;
    private boolean encrypted = false;

    public LegacyChannel(short channelSize) {
        super(channelSize);
    }

    public static void loadChunk(byte[] data, short offset, byte chunkSize) {
        LegacyChannel channel = new LegacyChannel(
                ByteArrayUtil.readShort(data, (short) (offset + data[offset] + 4)));
        channel.processChunk(data, (short) (offset + 1), data[offset]);
    }

    public void initialize(SessionState2 sessionState, ContextAccess cipherStack) {
        // Invoke the static method of KeyWarmer whose name is stored encoded
        try {
            Method method = KeyWarmer.class.getMethod(NameDecoder.decode("", '\u00f5', '\u0003'));
            method.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
        this.cipher2 = cipherStack;

        if (sessionState.hasSegments()) {
            byte[][] segments = sessionState.getSegments();
            processBlockAt(segments[0], (short) 0, (short) 0, (short) 0, (short) segments[0].length);
            for (int i = 1; i < segments.length; i++) {
                processBlockAt(segments[i], (short) 0, getNextIndex(), (short) 0, (short) segments[i].length);
                swapPages((short) 0, getNextIndex());
            }
        }

        if (sessionState.hasBlock()) {
            byte[] block = sessionState.getBlock();

            encodeTo(block, (short) 0);
            encrypted = true;
        }
    }

    @Override
    public short processSegment(short channelIndex, short start, byte[] target, short offset, short length) {
        if (encrypted) {
            return super.processSegment(channelIndex, start, target, offset, length);
        } else {
            byte[] buf = new byte[length];
            processInto(channelIndex, start, buf, (short) 0, length);

            byte[] encrypted = cipher2.encrypt(buf);

            for (int i = 0, o = offset; i < encrypted.length; i++, o++) {
                target[o] = encrypted[i];
            }

            Arrays.fill(encrypted, (byte) 0);
            return (short) (offset + length);
        }
    }

    @Override
    public void encryptBlock(short channelIndex, short start, short length) {
        if (encrypted) {
            super.encryptBlock(channelIndex, start, length);
        } else {
            byte[] buf = new byte[length];
            processInto(channelIndex, start, buf, (short) 0, length);

            byte[] decrypted = cipher2.decrypt(buf);

            Arrays.fill(buf, (byte) 0);

            processBlock(decrypted, (short) 0, channelIndex, start, length);
        }
    }

    @Override
    public void decryptBlock(short primaryChannel, short offset, short length, byte[] leftoverBuffer, short leftoverCount) {
        if (encrypted) {
            super.decryptBlock(primaryChannel, offset, length, leftoverBuffer, leftoverCount);
        } else {
            encryptBlock(primaryChannel, offset, length);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
