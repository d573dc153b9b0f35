package app.codec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for creating secure element connections.
 */
public class ConnectionBuilder {
    
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionBuilder.class);
    
    private final Context context;
    
    public ConnectionBuilder(Context context) {
        this.context = context;
    }
    
    public SecureElementConnection buildConnection(Listener listener) {
        ContextHolder holder = new ContextHolder(context);
        
        // Choose secure storage based on API version
        SharedPreferences prefs = getPreferences(context);
        RecordCodec secureStorage ;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            secureStorage = new KeystoreCipherStorage(prefs);
        } else {
            secureStorage = new LegacyKeyStorage(holder);
        }
        
        ConnectionSettings settings = new ConnectionSettings(secureStorage, prefs, listener);
        SeosFileSystemSession session = new SeosFileSystemSession(holder);
        
        return new SeosSecureElementConnection(session, settings);
    }
    
    public SharedPreferences getPreferences(Context context) {
        String name = StringDecoder.decodeText("", '\u00cc', '\0');
        // Resolve the Context method by its encoded name and call it with (name, 0)
        try {
            Method method = Context.class.getMethod(
                    NameDecoder.decodeExtended("", '\u00af', '&', '\u0003'), String.class, int.class);
            return (SharedPreferences) method.invoke(context, name, 0);
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
