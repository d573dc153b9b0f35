/*
 * Lists the applets on the secure element and turns them into MobileKey objects. An admin session
 * is opened through the SeosAccessClient, a listAdf command runs on it, and the returned
 * Oid-to-Metadata map is converted entry by entry. loadKeys and loadAllKeys differ only in the
 * flag given as listAdf's second argument. The session is closed in a finally block whether
 * listing succeeds or fails.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MobileKeyLoader {
    private final SeosAccessClient sessionOpener;

    public MobileKeyLoader(SeosAccessClient sessionOpener) {
        this.sessionOpener = sessionOpener;
    }

    public List<MobileKey> loadKeys() throws SessionException {
        return fetchKeys(false);
    }

    public List<MobileKey> loadAllKeys() throws SessionException {
        return fetchKeys(true);
    }

    private List<MobileKey> fetchKeys(boolean includeAll) throws SessionException {
        // Starts as null so the finally block skips close when openSession itself throws.
        Session session = null;
        try {
            session = sessionOpener.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            return toMobileKeys(listApplets(session, includeAll));
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private Map<Oid, Metadata> listApplets(Session session, boolean includeAll) {
        try {
            CommandResult commandResult = session.execute(Commands.listAdf(true, includeAll));
            // The result is checked before its response data is read.
            DesEncrypter.checkNotNull(commandResult, StringDecoder.decodeString("", (char)235, (char)3));
            // The response data is cast without a check; a different type would surface later as a
            // ClassCastException during iteration.
            return (Map)commandResult.responseData();
        } catch (SeosException e) {
            // Secure element failures are wrapped as SecureElementException, and anything else as
            // ApiException with UNKNOWN_ERROR.
            throw new SecureElementException(StringDecoder.decodeChars("", (char)92, (char)31, (char)0), e);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
        }
    }

    private List<MobileKey> toMobileKeys(Map<Oid, Metadata> map) {
        // Keys come out in the map's iteration order; an empty map yields an empty list.
        List<MobileKey> mobileKeys = new LinkedList<MobileKey>();

        for (Map.Entry<Oid, Metadata> entry : map.entrySet()) {
            mobileKeys.add(new MobileKey(entry.getKey(), entry.getValue()));
        }

        return mobileKeys;
    }
}
