package app.codec;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

public class PreferenceQueue extends AbstractQueue<PendingCommand> implements Queue<PendingCommand> {
    private final Context context;

    public static String KEY_FIRST = "";

    public static String KEY_SECOND = "";

    public static String KEY_THIRD = "";

    public static String KEY_FOURTH = "";

    static {
        KEY_FIRST = StringDecoder.decodeString(KEY_FIRST, '\u008f', '\u0003');
        KEY_SECOND = StringDecoder.decodeString(KEY_SECOND, '\u0014', '\u0004');
        KEY_THIRD = StringDecoder.decodeChars(KEY_THIRD, '3', '4', '\u0000');
        KEY_FOURTH = StringDecoder.decodeChars(KEY_FOURTH, '\t', '\u0099', '\u0000');
    }

    public PreferenceQueue(Context context) {
        this.context = context;
    }

    @Override
    public Iterator<PendingCommand> iterator() {
        if (isEmpty()) {
            return Collections.<PendingCommand>emptyList().iterator();
        }
        return Arrays.asList(peek()).iterator();
    }

    @Override
    public int size() {
        try {
            SharedPreferences preferences = getPreferences();
            String key = StringDecoder.decodeString("", '\u00eb', '\u0002');
            Method getter = SharedPreferences.class.getMethod(MethodNameResolver.resolve("", '\u0002', '\u0001'), String.class, String.class);
            Object value;
            try {
                value = getter.invoke(preferences, new Object[]{key, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (String) value == null ? 0 : 1;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean offer(PendingCommand command) {
        try {
            if (command == null) {
                throw new IllegalArgumentException(StringDecoder.decodeChars("", '{', '\u00f9', '\u0000'));
            }
            if (!isEmpty()) {
                return false;
            }
            SharedPreferences preferences = getPreferences();
            Method editMethod = SharedPreferences.class.getMethod(MethodNameResolver.resolve("", '4', '\u0002'));
            Object editor;
            try {
                editor = editMethod.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putString(StringDecoder.decodeChars("", '\u00d0', 'q', '\u0003'), command.getFirst())
                    .putString(StringDecoder.decodeString("", '\u00bf', '\u0001'), command.getSecond())
                    .putString(StringDecoder.decodeString("", '\u00f6', '\u0004'), command.getThird().toString()).commit();
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public PendingCommand poll() {
        try {
            PendingCommand command = peek();
            if (command != null) {
                SharedPreferences preferences = getPreferences();
                Method editMethod = SharedPreferences.class.getMethod(MethodNameResolver.resolve("", 'F', '\u0004'));
                Object editor;
                try {
                    editor = editMethod.invoke(preferences, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ((SharedPreferences.Editor) editor).remove(StringDecoder.decodeString("", '"', '\u0001'))
                        .remove(StringDecoder.decodeString("", 's', '\u0000')).commit();
            }
            return command;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public PendingCommand peek() {
        try {
            SharedPreferences preferences = getPreferences();
            String secondKey = StringDecoder.decodeString("", '\u00be', '\u0004');
            Method secondGetter = SharedPreferences.class.getMethod(MethodNameResolver.resolve("", '\u0097', '\u0005'), String.class, String.class);
            Object secondValue;
            try {
                secondValue = secondGetter.invoke(preferences, new Object[]{secondKey, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String second = (String) secondValue;

            SharedPreferences firstPreferences = getPreferences();
            String firstKey = StringDecoder.decodeChars("", '\u00e9', 'w', '\u0003');
            Method firstGetter = SharedPreferences.class.getMethod(MethodNameResolver.resolveName("", 'p', '\u0098', '\u0003'), String.class, String.class);
            Object firstValue;
            try {
                firstValue = firstGetter.invoke(firstPreferences, new Object[]{firstKey, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String first = (String) firstValue;

            SharedPreferences thirdPreferences = getPreferences();
            String thirdKey = StringDecoder.decodeString("", '\u0019', '\u0001');
            Method thirdGetter = SharedPreferences.class.getMethod(MethodNameResolver.resolveName("", '\u00ba', '\u00d6', '\u0003'), String.class, String.class);
            Object thirdValue;
            try {
                thirdValue = thirdGetter.invoke(thirdPreferences, new Object[]{thirdKey, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String third = (String) thirdValue;

            if (second != null) {
                return new PendingCommand(first, second, CardInfo.Converter.convert(third));
            }
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void clear() {
        try {
            SharedPreferences preferences = getPreferences();
            Method editMethod = SharedPreferences.class.getMethod(MethodNameResolver.resolve("", '\u0084', '\u0002'));
            Object editor;
            try {
                editor = editMethod.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).clear().commit();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public SharedPreferences getPreferences() throws Throwable {
        String name = StringDecoder.decodeChars("", '\u00a3', '\u009b', '\u0001');
        Method getter = Context.class.getMethod(MethodNameResolver.resolve("", '<', '\u0001'), String.class, int.class);
        Object preferences;
        try {
            preferences = getter.invoke(context, new Object[]{name, 0});
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        return (SharedPreferences) preferences;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
