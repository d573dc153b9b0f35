/*
 * Reads the OTP value and the OTP counter of a mobile key from a secure element. Each read opens
 * its own session, which selects the key's application by its identifier's OID with privacy
 * disabled on key 0. It then executes one get-object command, checks the result, casts the
 * response data and closes the session in a finally block. The two methods share only the client
 * and key passed to the constructor, so they can be called in either order.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

/**
 * Reads OTP (One-Time Password) value and counter from the SE defined by session parameters.
 */
public class OtpReader {

    private final SeosAccessClient secureElement;
    private final MobileKey mobileKey;

    public OtpReader(final SeosAccessClient sec, final MobileKey mk) {
        this.secureElement = sec;
        this.mobileKey = mk;
    }

    public String readOtpValue() throws SessionException {
        Session session = null;
        try {
            SessionParameters.Builder builder = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));
            // If openSession throws, session stays null and the finally block skips close.
            session = secureElement.openSession(builder.build());

            // Read the OTP value object
            CommandResult secondAuth = session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
            // The result is checked before its data is read; a result that carries no data falls
            // through to the exception below.
            Preconditions.checkResult(secondAuth, StringDecoder.decodeChars("", (char) 0xd1, (char) 0x9e, (char) 2));
            if (secondAuth.hasResponseData()) {
                // The response is cast to OtpValue, so a response of another type throws
                // ClassCastException.
                OtpValue value = (OtpValue) secondAuth.responseData();
                return value.formatted();
            }

            // Something went wrong, not responding with OTP value
            throw new SecureElementException(new StringBuilder(StringDecoder.decodeString("", (char) 0xa7, (char) 1)).append(mobileKey).toString());
        }
        finally {
            if (null != session) {
                // Because this runs in finally, the session is closed on every exit path,
                // including the return and any exception.
                session.close();
            }
        }
    }

    public long readOtpCounter() throws SessionException {
        Session session = null;
        try
        {
            SessionParameters.Builder builder = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));
            session = secureElement.openSession(builder.build());

            // Same session setup as readOtpValue, but the command requests the OTP counter object.
            CommandResult secondAuth = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
            Preconditions.checkResult(secondAuth, StringDecoder.decodeChars("", (char) 0x40, (char) 0x5a, (char) 3));
            if (secondAuth.hasResponseData()) {
                OtpCounter counter = (OtpCounter) secondAuth.responseData();
                // The counter is returned as is, with no range check here.
                return counter.counter();
            }
            throw new SecureElementException(new StringBuilder(StringDecoder.decodeString("", (char) 0x37, (char) 3)).append(mobileKey).toString());
        }
        finally
        {
            if (null != session) {
                session.close();
            }
        }
    }

}
