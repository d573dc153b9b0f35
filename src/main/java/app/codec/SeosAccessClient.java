package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosAccessClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(SeosAccessClient.class);
    private static final int defaultPollCount = 20;
    private static final int defaultPollDelayMillis = 2000;
    private final SecureElementConnection secureElement;
    private final SeosConnection seosConnection;
    private int pollCount = 20;
    private int pollDelayMillis = 2000;

    public SeosAccessClient(SecureElementConnection secureElement) {
        this.secureElement = secureElement;
        this.seosConnection = new SeosConnection(secureElement);
    }

    public byte[] getAppletAid() {
        return SeosConstants.getSeosAppletAid();
    }

    public Session openSession(SessionParameters sessionParameters) throws SessionException {
        connectWithRetry(secureElement, pollDelayMillis, pollCount);
        try {
            secureElement.select(SeosConstants.getSeosAppletAid(), false);
            return new SeosSession(secureElement, seosConnection.establishSession(sessionParameters));

        } catch (IOException e) {
            throw new SecureElementConnectionException(StringDecoder.decodeString("", (char) 103, '\u0003'), e);
        }
    }

    public ReaderSession openReaderSession(byte[] challenge, boolean unused) {
        connectWithRetry(secureElement, pollDelayMillis, pollCount);
        try {
            return new ReaderSessionImpl(secureElement, challenge, unused);
        } catch (IOException e) {
            throw new SecureElementConnectionException(StringDecoder.decodeChars("", (char) 104, '#', '\u0002'), e);
        }
    }

    public ScriptResult executeScript(ApduCommandList commandList) {
        connectWithRetry(secureElement, pollDelayMillis, pollCount);
        List responses;
        try {
            secureElement.select(getAppletAid(), false);
            responses = new SeosOfflineScriptExecutor(secureElement).execute(commandList.getCommands());
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e, StringDecoder.decodeString("", (char) 233, '\u0000'));
        } finally {
            secureElement.close();
        }
        return new ScriptResult(responses);
    }

    public SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters parameters) {
        try {
            return secureElement.uninstall(parameters);
        } catch (Exception e) {
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }

    public boolean deleteVault() {
        return secureElement.removeVault();
    }

    public void connectWithRetry(SecureElementConnection connection, int timeout, int step) {
        while (true) {
            synchronized (connection) {
                if (!connection.isConnectionOpen()) {
                    connection.open();
                    return;
                }
            }

            long duration = step;
            try {
                Method sleep = Thread.class.getMethod(MethodNameResolver.decode("", (char) 158, (char) 187, '\u0003'), new Class[]{long.class});
                try {
                    sleep.invoke(null, new Object[]{duration});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            } catch (InterruptedException e) {
            } catch (Throwable rethrow) {
                throw sneakyThrow(rethrow);
            }

            timeout -= step;
            if (timeout <= 0) {
                throw new ApiException(InternalErrorCode.SDK_BUSY, StringDecoder.decodeChars("", (char) 11, 'W', '\u0001'));
            }
        }
    }

    public void setPollParameters(int pollCount, int pollDelayMillis) {
        this.pollCount = pollCount;
        this.pollDelayMillis = pollDelayMillis;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
