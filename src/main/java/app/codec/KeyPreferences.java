package app.codec;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyPreferences {

    private final static Logger logger = LoggerFactory.getLogger(KeyPreferences.class);

    private KeyPreferences() {
    }

    public static boolean rewriteStoredKeys(RecordCodec oldCrypto, RecordCodec newCrypto, SharedPreferences prefs) {
        try {
            oldCrypto.getClass().getSimpleName();
            newCrypto.getClass().getSimpleName();

            // Stored values are read through reflectively resolved preference methods
            final String publicKeyIvStr = (String) SharedPreferences.class
                    .getMethod(NameDecoder.decodeName("", 'p', '\u0005'), String.class, String.class)
                    .invoke(prefs, StringDecoder.decodeString("", '\u00ab', '\0'), null);
            final String publicKeyStr = (String) SharedPreferences.class
                    .getMethod(NameDecoder.decodeNameWithKey("", 'l', 'U', '\u0001'), String.class, String.class)
                    .invoke(prefs, StringDecoder.decodeString("", (char) 238, (char) 5), null);
            final String publicKeySaltStr = (String) SharedPreferences.class
                    .getMethod(NameDecoder.decodeNameWithKey("", '(', '\u00dd', '\0'), String.class, String.class)
                    .invoke(prefs, StringDecoder.decodeString("", 'z', '\u0003'), null);
            final EncryptedRecord publicKeyBlob = new EncryptedRecord(publicKeyStr, EncryptedRecord.Variant.FIRST, publicKeySaltStr,
                    EncryptedRecord.Variant.FIRST, publicKeyIvStr);

            final EncryptedRecord publicKeyNewBlob = newCrypto.encryptChunks(oldCrypto.decryptToChunks(publicKeyBlob), publicKeyIvStr);

            final SharedPreferences.Editor editor = (SharedPreferences.Editor) SharedPreferences.class
                    .getMethod(NameDecoder.decodeNameWithKey("", '\u00e0', 's', '\u0001'))
                    .invoke(prefs);
            editor.putString(StringDecoder.decodeString("", 'Z', '\0'), publicKeyNewBlob.valueFor(EncryptedRecord.Variant.FIRST));
            editor.putString(StringDecoder.decodeString("", 'k', '\0'), publicKeyNewBlob.saltFor(EncryptedRecord.Variant.FIRST));
            editor.putString(StringDecoder.decodeString("", '\u00e4', '\0'), publicKeyNewBlob.getIv());

            // Rewrite the private key
            final String privateKeyStr = (String) SharedPreferences.class
                    .getMethod(NameDecoder.decodeName("", '\u0012', '\u0001'), String.class, String.class)
                    .invoke(prefs, StringDecoder.decodeChars("", '7', '\u00c8', '\u0002'), null);

            if (privateKeyStr != null) {
                final String privateKeySaltStr = (String) SharedPreferences.class
                        .getMethod(NameDecoder.decodeName("", '%', '\u0004'), String.class, String.class)
                        .invoke(prefs, StringDecoder.decodeString("", ')', '\0'), null);
                final byte[] privateKey = oldCrypto.decrypt(new EncryptedRecord(privateKeyStr, EncryptedRecord.Variant.SECOND, privateKeySaltStr, EncryptedRecord.Variant.SECOND, publicKeyIvStr));
                if ((counterA+step)*counterA%getDivisor()!=expectedRemainder) {
                    counterA = getMagicValue();
                    expectedRemainder = getMagicValue();
                }
                final EncryptedRecord encrypted = newCrypto.parseRecord(privateKey, publicKeyIvStr);

                editor.putString(StringDecoder.decodeString("", (char)59, (char) 3), encrypted.getPayload());
                editor.putString(StringDecoder.decodeString("", (char) 166, (char) 2), encrypted.getTag());
            }
            boolean success = editor.commit();
            oldCrypto.clearCache();
            return success;
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static int getMagicValue() {
        return 69;
    }

    public static int getDivisor() {
        return 2;
    }

    // Throws the given throwable as it is, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static int counterA = 59;
    public static int expectedRemainder = 0;
    public static int step = 1;
    public static int divisor = 2;

    static {
        if ((counterA+step)*counterA%divisor!=expectedRemainder) {
            counterA = 88;
            expectedRemainder = getMagicValue();
        }
    }
}
