/*
 * Holds four random byte arrays that are checked and copied when built, so later changes to the
 * caller's arrays or to any returned array never alter the stored values.
 */
package app.codec;

import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

/**
 * Holds session establishment random data. The values are used to derive session keys.
 */
public class SessionNonces {

    private final byte[] randomIfd;
    private final byte[] randomIcc;
    private final byte[] randomThird;
    private final byte[] randomFourth;

    public SessionNonces(byte[] ifdRandom, byte[] iccRandom, byte[] thirdRandom, byte[] fourthRandom) {
        // All four checks run before any copy, so a null or empty array fails with SeosException
        // instead of reaching Arrays.copyOf.
        requireNonEmpty("randomIfd", ifdRandom);
        requireNonEmpty("randomIcc", iccRandom);
        requireNonEmpty("", thirdRandom);
        requireNonEmpty("", fourthRandom);

        this.randomIfd = Arrays.copyOf(ifdRandom, ifdRandom.length);
        this.randomIcc = Arrays.copyOf(iccRandom, iccRandom.length);
        this.randomThird = Arrays.copyOf(thirdRandom, thirdRandom.length);
        this.randomFourth = Arrays.copyOf(fourthRandom, fourthRandom.length);
    }

    /**
     * Each getter hands out a fresh copy, keeping the stored array private to this object.
     */
    public byte[] getRandomIfd() {
        return Arrays.copyOf(randomIfd, randomIfd.length);
    }

    public byte[] getRandomIcc() {
        return Arrays.copyOf(randomIcc, randomIcc.length);
    }

    public byte[] getRandomThird() {
        return Arrays.copyOf(randomThird, randomThird.length);
    }

    public byte[] getRandomFourth() {
        return Arrays.copyOf(randomFourth, randomFourth.length);
    }

    /**
     * Rejects both null and zero-length arrays; the name is used only to start the exception
     * message.
     */
    private static void requireNonEmpty(String name, byte[] value) {
        if (value == null || value.length == 0) {
            throw new SeosException(name + " generated during authentication is empty");
        }
    }
}
