/*
 * Sends an endpoint initialization request built from the client type, access token and settings
 * store held by the base request.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class EndpointInitRequest extends BaseEndpointRequest {
    public EndpointInitRequest(String clientType, String accessToken, SettingsStore settingsStore, CardInfo cardInfo, SeosAccessClient storage, MobileKeysCallback callback, Listener repository) {
        super(clientType, accessToken, settingsStore, cardInfo, storage, callback, repository);
    }

    /**
     * Runs the request on the given CardInfo with a null second argument and the DEFAULT kind.
     */
    @Override
    public ServerResponse createRequest(CardInfo secureSession) throws EligibilityException {
        return secureSession.execute(RequestFactory.create(getClientType(), getAccessToken(), getSettingsStore()), null, CardInfo.Kind.DEFAULT);
    }
}
