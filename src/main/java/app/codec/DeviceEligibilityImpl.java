package app.codec;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DeviceEligibilityImpl implements DeviceEligibility {

    private static final ThunderhoofStatistics DEFAULT_STATISTICS =
            new ThunderhoofStatistics(Collections.emptyMap(),
                    RssiSensitivity.NORMAL.name());
    private static final int TIMEOUT_MS = 1000;
    private final ThunderhoofStatistics statistics;
    private final boolean bleSupported;
    private final boolean nfcSupported;
    private static String urlPath = "";

    static {
        urlPath = StringDecoder.decodeChars(urlPath, '\n', '\u0018', '\u0000');
    }

    private DeviceEligibilityImpl(ThunderhoofStatistics statistics, boolean bleSupported, boolean nfcSupported) {
        this.statistics = statistics;
        this.bleSupported = bleSupported;
        this.nfcSupported = nfcSupported;
    }

    public static DeviceEligibility createDefault(Context context) throws DeviceEligibilityException {
        return fromServer(context, new EnvironmentSession(TIMEOUT_MS, TIMEOUT_MS, TIMEOUT_MS), DeviceInfoProvider.getDeviceInfo(context));
    }

    public static DeviceEligibility createLocal(Context context) {
        boolean supportsBle = BleSupportHelper.supportsBle(context);
        boolean supportsNfc = NfcSupportHelper.supportsNfc(context);
        return new DeviceEligibilityImpl(DEFAULT_STATISTICS, supportsBle, supportsNfc);
    }

    public static DeviceEligibility fromServer(Context context, CardInfo client, String rootUrl) throws DeviceEligibilityException {
        boolean supportsBle = BleSupportHelper.supportsBle(context);
        boolean supportsNfc = NfcSupportHelper.supportsNfc(context);
        ServerResponse response;
        try {
            URL url = new URL(rootUrl);
            String sdkStatsDeviceUrl = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + deviceDescription(), null, null).toURL().toExternalForm();
            response = client.request(sdkStatsDeviceUrl, StringDecoder.decodeString("", '\u00a0', '\u0000'), null, CardInfo.Converter.GET);
        } catch (Exception e) {
            throw new DeviceEligibilityException(StringDecoder.decodeString("", '\u001f', '\u0003'), e);
        }
        if (response.isSuccess()) {
            ThunderhoofStatistics statistics = ThunderhoofStatistics.fromJson(response.getBody());
            return new DeviceEligibilityImpl(statistics, supportsBle, supportsNfc);
        } else {
            throw new DeviceEligibilityException(new StringBuilder(StringDecoder.decodeString("", '\u00c1', '\u0004')).append(response.getStatusCode()).append(StringDecoder.decodeString("", '\u00ce', '\u0003')).append(response.getBody()).toString());
        }
    }

    @Override
    public final RssiSensitivity recommendedRssiSensitivity() {
        return statistics.rssiCompensation();
    }

    @Override
    public final Set<OpeningType> verifiedBleOpeningTypes() {
        if (!bleSupported) {
            return Collections.emptySet();
        }
        Set<OpeningType> openingTypes = new HashSet<>();
        OpeningType[] types = OpeningType.values();
        for (int i = 0; i < types.length; i++) {
            OpeningType type = types[i];
            if (statistics.supportsOpeningType(type)) {
                openingTypes.add(type);
            }
        }
        return openingTypes;
    }

    @Override
    public final boolean nfcVerified() {
        return nfcSupported && statistics.supportsNfc();
    }

    @Override
    public final boolean bleVerified() {
        return verifiedBleOpeningTypes().size() == OpeningType.values().length;
    }

    @Override
    public final boolean supportsTap() {
        return nfcVerified() || verifiedBleOpeningTypes().contains(OpeningType.PROXIMITY);
    }

    @Override
    public final boolean supportsTwistAndGo() {
        return verifiedBleOpeningTypes().contains(OpeningType.MOTION);
    }

    @Override
    public final boolean supportsSeamless() {
        return verifiedBleOpeningTypes().contains(OpeningType.SEAMLESS);
    }

    private static String deviceDescription() {
        return Build.MANUFACTURER + '/' + Build.MODEL + '/' + Build.VERSION.RELEASE + '/' + StringDecoder.decodeChars("", '\u00d4', '0', '\u0000');
    }

}
