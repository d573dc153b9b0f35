package app.codec;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

public class ContextHolder extends ContextAccess {
    private final Context appContext;
    private static final String decodedText = StringDecoder.decodeString("", '´', '\u0003');
    // Shared counters that the state checks in this class read and rewrite
    public static int stateCounter = 5;

    public static int expectedCheck = 0;

    public static int stepIncrement = 1;

    public static int modulusDivisor = 2;


    public ContextHolder(Context appContext) {
        this.appContext = appContext;
    }

    public byte[] loadKeyMaterial() {
        String deviceId = readDeviceSetting();

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Repeats the decoded id until at least 16 bytes are collected
        while (result.size() < 16) {
            byte[] block = HexUtils.toBytes(deviceId);
            result.write(block, 0, block.length);
        }
        byte[] knownKey = Arrays.copyOf(result.toByteArray(), 16);
        int counter = stateCounter;
        switch (counter * (counter + getStepSize()) % modulusDivisor) {
            case 0:
                break;
            default:
                stateCounter = 57;
                expectedCheck = 64;
                break;
        }
        return knownKey;
    }

    public static int getPhaseSeed() {
        return 22;
    }

    public static int getStepSize() {
        return 1;
    }

    public String readDeviceSetting() {
        try {
            ContentResolver resolver = appContext.getContentResolver();
            String settingName = StringDecoder.decodeString("", 'ô', '\0');
            Method method =
                    Settings.Secure.class.getMethod(MethodNameResolver.resolveName("", '¹', '\0'), ContentResolver.class, String.class);
            Object value;
            try {
                value = method.invoke(null, resolver, settingName);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String result = (String) value;
            if (result.length() % 2 == 0) {
                return result;
            }
            // Values of odd length get a fixed prefix
            StringBuilder stringBuilder = new StringBuilder(StringDecoder.decodeString("", '¯', '\u0005'));
            String padded = stringBuilder.append(result).toString();
            int counter = stateCounter;
            switch (counter * (counter + stepIncrement) % modulusDivisor) {
                case 0:
                    break;
                default:
                    stateCounter = 94;
                    expectedCheck = getPhaseSeed();
                    if ((stateCounter + stepIncrement) * stateCounter % modulusDivisor != expectedCheck) {
                        stateCounter = getPhaseSeed();
                        expectedCheck = getPhaseSeed();
                    }
                    break;
            }
            return padded;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public byte[] readStoredKey() {
        try {
            FileInputStream input = null;
            try {
                input = appContext.openFileInput(StringDecoder.decodeChars("", '6', 'a', '\u0002'));
                byte[] buffer = new byte[16];
                if ((stateCounter + stepIncrement) * stateCounter % modulusDivisor != expectedCheck) {
                    stateCounter = 16;
                    expectedCheck = getPhaseSeed();
                }
                if (input.read(buffer) != 16) {
                    throw new IOException(StringDecoder.decodeChars("", '5', ' ', '\u0002'));
                }
                return buffer;
            } catch (FileNotFoundException e) {
                // No stored key yet: create a random one and persist it
                SecureRandom random = new SecureRandom();
                byte[] generated = new byte[16];
                random.nextBytes(generated);
                writeStoredKey(generated);
                return generated;
            } catch (IOException e) {
                ApiException failure = new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
                int counter = stateCounter;
                switch (counter * (counter + getStepSize()) % modulusDivisor) {
                    case 0:
                        break;
                    default:
                        stateCounter = 57;
                        expectedCheck = getPhaseSeed();
                        break;
                }
                throw failure;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void writeStoredKey(byte[] key) {
        FileOutputStream output = null;
        try {
            try {
                output = appContext.openFileOutput(StringDecoder.decodeString("", '.', '\u0004'), 0);
                output.write(key);
            } catch (IOException e) {
                ApiException failure = new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
                if ((stateCounter + stepIncrement) * stateCounter % modulusDivisor != expectedCheck) {
                    stateCounter = 22;
                    expectedCheck = 97;
                }
                throw failure;
            }
        } catch (Throwable thrown) {
            if (output != null) {
                int seed = getPhaseSeed();
                switch (seed * (seed + stepIncrement) % modulusDivisor) {
                    case 0:
                        break;
                    default:
                        stateCounter = getPhaseSeed();
                        expectedCheck = getPhaseSeed();
                        break;
                }
                try {
                    output.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            throw rethrow(thrown);
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public byte[] deriveDoubleKey() {
        try {
            try {
                Double firstDouble = (Double) Class.forName(StringDecoder.decodeString("", 't', '\u0003'))
                        .getDeclaredField(StringDecoder.decodeString("", '\u0089', '\u0004')).get(null);
                int counter = stateCounter;
                switch (counter * (counter + stepIncrement) % modulusDivisor) {
                    case 0:
                        break;
                    default:
                        stateCounter = 34;
                        expectedCheck = 24;
                        break;
                }
                Class<?> secondSource = Class.forName(StringDecoder.decodeString("", 'k', '\u0003'));
                counter = stateCounter;
                switch (counter * (counter + stepIncrement) % modulusDivisor) {
                    case 0:
                        break;
                    default:
                        stateCounter = 52;
                        expectedCheck = 46;
                        break;
                }
                Double secondDouble = (Double) secondSource
                        .getDeclaredField(StringDecoder.decodeString("", 's', '\u0002'))
                        .get(null);
                double fused = Double.longBitsToDouble(
                        Double.doubleToRawLongBits(firstDouble) ^ Double.doubleToRawLongBits(secondDouble));
                ByteBuffer buffer = ByteBuffer.allocate(32);
                while (buffer.position() < 16) {
                    buffer.putDouble(firstDouble.doubleValue()).putDouble(fused);
                }
                Class.forName(StringDecoder.decodeChars("", '\u000b', '\u00cc', '\u0003'))
                        .getMethod(StringDecoder.decodeString("", '}', '\u0005'),
                                Class.forName(StringDecoder.decodeString("", '.', '\0'))).invoke(buffer,
                                Class.forName(StringDecoder.decodeChars("", 'e', '\u0084', '\u0001'))
                                        .getField(StringDecoder.decodeString("", '\u0082', '\u0002'))
                                        .get(null));
                return Arrays.copyOf(buffer.array(), 16);
            } catch (Exception e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public byte[] fetchKey() {
        try {
            Method method = KeyFetchHook.class.getMethod(MethodNameResolver.resolveName("", 'd', '\u0001'));
            try {
                method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            MD5Digest mac = new MD5Digest();
            byte[] memoryKey = loadKeyMaterial();
            mac.update(memoryKey, 0, 16);
            mac.update(deriveDoubleKey(), 0, 16);
            mac.update(readStoredKey(), 0, 16);
            byte[] derivedKey = new byte[16];
            mac.doFinal(derivedKey, 0);
            return derivedKey;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    @Override
    public void onReset() {
        Context context = appContext;
        String fileName = StringDecoder.decodeChars("", 'q', '\u009a', '\0');
        if ((stateCounter + getStepSize()) * stateCounter % modulusDivisor != expectedCheck) {
            stateCounter = getPhaseSeed();
            expectedCheck = getPhaseSeed();
        }
        context.deleteFile(fileName);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
