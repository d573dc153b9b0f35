package app.codec;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.Map;
import java.util.TreeMap;

public final class EndpointPropertiesBuilder {
    private static final String decodedText;
    private static final String ssdDiversificationData;
    private static final String decodedChars;

    static {
        decodedText = StringDecoder.decodeString("", '\u00d5', '\u0003');
        decodedChars = StringDecoder.decodeChars("", '\u00a4', ' ', '\u0001');
        String str = null;
        ssdDiversificationData = str;
    }

    private EndpointPropertiesBuilder() {
    }

    public static Map<EndpointApiProperty, String> buildPropertyMapFromContext(ReaderSettings readerSettings, ApplicationProperty... properties) {
        return buildPropertyMap(readerSettings.getEndpointInfo(), readerSettings.getSettingsStore(), readerSettings.getApiConfiguration(), properties);
    }

    public static Map<EndpointApiProperty, String> buildPropertyMap(EndpointInfo endpointInfo, SettingsStore settingsStore, ApiConfiguration apiConfiguration, ApplicationProperty[] properties) {
        Map<EndpointApiProperty, String> map = new TreeMap<>();
        putApplicationFields(apiConfiguration, map);
        putPushId(properties, map);
        putDeviceFields(settingsStore, map);
        putEndpointFields(endpointInfo, map);
        putSecureElementDefaults(map);
        return map;
    }

    private static void putSecureElementDefaults(Map<EndpointApiProperty, String> map) {
        map.put(EndpointApiProperty.SECURE_ELEMENT_TYPE, StringDecoder.decodeChars("", '/', 'T', '\u0002'));
        map.put(EndpointApiProperty.SSD_DIVERSIFICATION_DATA, ssdDiversificationData);
        map.put(EndpointApiProperty.SECURE_ELEMENT_ISSUER_ID, StringDecoder.decodeString("", 'r', '\u0002'));
    }

    private static void putApplicationFields(ApiConfiguration apiConfiguration, Map<EndpointApiProperty, String> map) {
        map.put(EndpointApiProperty.APPLICATION_VERSION, apiConfiguration.applicationDescription());
        map.put(EndpointApiProperty.APPLICATION_ID, apiConfiguration.applicationId());
    }

    private static void putPushId(ApplicationProperty[] properties, Map<EndpointApiProperty, String> map) {
        if (properties != null) {
            for (ApplicationProperty property : properties) {
                if (property.key() == ApplicationProperty.Key.PUSH_ID) {
                    map.put(EndpointApiProperty.PUSH_ID, property.value());
                }
            }
        }
    }

    private static void putDeviceFields(SettingsStore settingsStore, Map<EndpointApiProperty, String> map) {
        map.put(EndpointApiProperty.OS_VERSION, settingsStore.getDeviceId());
        map.put(EndpointApiProperty.PUSH_PROVIDER, settingsStore.getToken());
        map.put(EndpointApiProperty.BLE_CAPABILITY, Boolean.toString(settingsStore.isBleEnabled()));
        map.put(EndpointApiProperty.HCE_CAPABILITY, Boolean.toString(settingsStore.isNfcEnabled()));
        map.put(EndpointApiProperty.NFC_CAPABILITY, Boolean.toString(false));
        map.put(EndpointApiProperty.OPEN_MOBILE_API, settingsStore.getAppVersion());
        map.put(EndpointApiProperty.DEVICE_MANUFACTURER, settingsStore.getSdkVersion());
        map.put(EndpointApiProperty.DEVICE_MODEL, settingsStore.getKeyAlias());
        map.put(EndpointApiProperty.SIM_OPERATOR, settingsStore.getSecret());
        map.put(EndpointApiProperty.ROOT_DETECTED, Boolean.toString(settingsStore.isRegistered()));
        map.put(EndpointApiProperty.MOBILE_SDK_VERSION, settingsStore.getDeviceName());
        map.put(EndpointApiProperty.ACCESS_TOKEN, settingsStore.getEndpoint());
    }

    private static void putEndpointFields(EndpointInfo endpointInfo, Map<EndpointApiProperty, String> map) {
        if (endpointInfo != null) {
            map.put(EndpointApiProperty.HASH_ALG, String.valueOf(endpointInfo.getHashAlgorithm().algorithmId()));
            map.put(EndpointApiProperty.ENC_ALG, String.valueOf(endpointInfo.getEncryptionAlgorithm().algorithmId()));
            map.put(EndpointApiProperty.FILE_SYSTEM_SIZE, endpointInfo.getAllocatedFileSystemSize());
            map.put(EndpointApiProperty.SEOS_VERSION, endpointInfo.getEndpointAppVersion());
            map.put(EndpointApiProperty.TOOLS_VERSION, endpointInfo.getToolsVersion());
            map.put(EndpointApiProperty.FILE_SYSTEM_VERSION, endpointInfo.getFileSystemVersion());
            if (!endpointInfo.isPersonalized()) {
                map.put(EndpointApiProperty.SNMP_USERNAME, endpointInfo.getUsername());
            }
            if (!(endpointInfo.getSeosId() == null || endpointInfo.getSeosId().equals(StringDecoder.decodeString("", 'G', '\u0001')))) {
                map.put(EndpointApiProperty.ENDPOINT_ID, endpointInfo.getSeosId());
            }
        }
    }
}
