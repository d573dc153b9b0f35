/*
 * Implements SettingsStore on an Android Context. It answers device and capability questions from
 * Build, PackageManager, TelephonyManager, NFC and the mobile-keys SDK. It also persists a sync
 * time, a device id, an alias, per-card counters, a debug flag and a generated identifier in
 * preferences. Reads and writes of the current store go through getSharedPreferences, and each
 * write gets its editor through a method looked up by reflection before committing synchronously.
 * Construction runs legacy migration while the static initialized flag is false, then calls
 * clearToken, which may switch TestMode on; isRegistered reports that same flag.
 */
package app.codec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every write here uses commit(), so each setter blocks the calling thread until the data is
 * written; the annotation silences the lint warning that prefers apply().
 */
@SuppressLint("ApplySharedPref")
public class DeviceInfoStore implements SettingsStore {
	private static final Logger log = LoggerFactory.getLogger(DeviceInfoStore.class);

	private final Context context;
	/**
	 * Captured once per instance from the monotonic boot clock, which includes deep sleep;
	 * getRetryCount subtracts it to get milliseconds since this store was built.
	 */
	private long startTimeMillis = SystemClock.elapsedRealtime();

	public DeviceInfoStore(final Context ctx) {
		this.context = ctx;
		// Migration is skipped only when the static flag is true; that flag is shared by all
		// instances in the process.
		if (!initialized) {
			migrateLegacyPreferences();
		}
		// Runs on every construction, so creating a store is enough to enable TestMode once the
		// permission is granted.
		clearToken();
	}

	@Override
	public String getDeviceId() {
		// Concatenates a decoded prefix with the OS release string, so the result changes after an
		// OS upgrade; for example prefix plus "14".
		return StringDecoder.decodeString("", (char) 38, (char) 1) + Build.VERSION.RELEASE;
	}

	@Override
	public String getDeviceName() {
		return StringDecoder.decodeString("", (char) 154, (char) 4);
	}

	@Override
	public boolean isBleEnabled() {
		return BleSupportHelper.supportsBle(context);
	}

	@Override
	public boolean isNfcEnabled() {
		// Asks PackageManager whether the device declares the feature named by the decoded string;
		// a declared feature says nothing about whether it is switched on at this moment.
		return context.getPackageManager().hasSystemFeature(StringDecoder.decodeChars("", (char) 212, (char) 38, (char) 1));
	}

	@Override
	public String getAppVersion() {
		try {
			// Looks up a package by decoded name with flags 0; if that package is not installed,
			// NameNotFoundException is caught and a decoded fallback string is returned instead.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(StringDecoder.decodeChars("", (char) 187, (char) 85, (char) 3), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return StringDecoder.decodeString("", (char) 83, (char) 0);
		}
	}

	@Override
	public String getSdkVersion() {
		return Build.MANUFACTURER;
	}

	@Override
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@Override
	public String getSecret() {
		// Looks up a system service by decoded name and casts it to TelephonyManager.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(StringDecoder.decodeChars("", (char) 65, (char) 241, (char) 1));
		// Returns a decoded default when the service is absent or the SIM operator name is empty;
		// otherwise it returns the operator name.
		return (tm == null || tm.getSimOperatorName().isEmpty()) ? StringDecoder.decodeChars("", (char) 51, (char) 29, (char) 2) : tm.getSimOperatorName();
	}

	@Override
	public void setLastSync(long timestamp) {
		try {
			SharedPreferences preferences = getSharedPreferences();
			// The editor comes from a no-argument SharedPreferences method found by a decoded
			// name, so a wrong name fails at run time with NoSuchMethodException, not at compile
			// time.
			Method editMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeChars("", (char) 92, (char) 139, (char) 3));
			Object editor;
			try {
				editor = editMethod.invoke(preferences);
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper, so the outer catch passes on the exception
				// thrown inside the invoked method rather than InvocationTargetException.
				throw e.getCause();
			}
			((SharedPreferences.Editor) editor).putLong(StringDecoder.decodeString("", (char) 76, (char) 0), timestamp).commit();
		} catch (Throwable t) {
			// rethrow never returns normally; the throw keyword only tells the compiler that this
			// path ends here.
			throw rethrow(t);
		}
	}

	@Override
	public long getLastSync() {
		// Returns -1 when the key has never been written, which lets callers tell "never synced"
		// apart from a real timestamp.
		return getSharedPreferences().getLong(StringDecoder.decodeChars("", (char) 194, (char) 36, (char) 0), -1);
	}

	@Override
	public String getToken() {
		return StringDecoder.decodeChars("", (char) 131, (char) 46, (char) 1);
	}

	@Override
	public void clearToken() {
		// Returns early when TestMode is already on or PermissionChecker reports the permission
		// missing; otherwise it enables TestMode, and nothing is removed from the store.
		if (TestMode.enabled || !PermissionChecker.isGranted(context)) {
			return;
		}
		TestMode.enable();
	}

	@Override
	public boolean isRegistered() {
		// Becomes true once clearToken, or any other caller, has enabled TestMode.
		return TestMode.enabled;
	}

	@Override
	public boolean isProvisioned() {
		// Returns false when the NFC service or its default adapter is absent; otherwise it
		// reports whether the adapter is currently enabled.
		NfcManager nfcManager = (NfcManager) context.getSystemService(StringDecoder.decodeString("", (char) 203, (char) 3));
		if (nfcManager == null) {
			return false;
		}

		NfcAdapter adapter = nfcManager.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public boolean isActive() {
		// Reports through the SDK helper whether the HceService component is enabled for this app.
		return AndroidComponentUtil.isComponentEnabled(context, HceService.class);
	}

	@Override
	public void setDeviceId(String deviceId) {
		try {
			SharedPreferences preferences = getSharedPreferences();
			Method editMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeString("", (char) 199, (char) 2));
			Object editor;
			try {
				editor = editMethod.invoke(preferences);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			((SharedPreferences.Editor) editor).putString(StringDecoder.decodeChars("", (char) 23, (char) 134, (char) 0), deviceId).commit();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public String getCertificate() throws IllegalAccessException, NoSuchMethodException {
		try {
			SharedPreferences preferences = getSharedPreferences();
			String key = StringDecoder.decodeChars("", (char) 35, (char) 94, (char) 0);
			Method getMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeChars("", (char) 30, (char) 68, (char) 1), String.class, String.class);
			Object value;
			try {
				// Calls a getter that takes a key and a default, passing null as the default, so
				// an absent key yields null rather than an exception.
				value = getMethod.invoke(preferences, key, null);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			return (String) value;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public long getCounter(String keyCardId) {
		// Each card has its own counter, for example card "A1" is stored under "A1" plus the
		// suffix. An unknown card returns -1L, and a null id maps to the key "null" plus the
		// suffix.
		return getSharedPreferences().getLong(withKeySuffix(keyCardId), -1L);
	}

	@Override
	public void putCounter(String keyCardId, long counter) {
		try {
			SharedPreferences preferences = getSharedPreferences();
			Method editMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeString("", (char) 76, (char) 1));
			Object editor;
			try {
				editor = editMethod.invoke(preferences);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			((SharedPreferences.Editor) editor)
				.putLong(withKeySuffix(keyCardId), counter)
				.commit();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public String getKeyAlias() throws IllegalAccessException, NoSuchMethodException {
		try {
			SharedPreferences preferences = getSharedPreferences();
			String key = StringDecoder.decodeChars("", (char) 182, (char) 229, (char) 0);
			Method getMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeString("", (char) 26, (char) 0), String.class, String.class);
			Object value;
			try {
				value = getMethod.invoke(preferences, key, null);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			// Returns null when the decoded key is absent, because of the null default passed to
			// the getter.
			return (String) value;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public void setAlias(String keyAlias) {
		try {
			SharedPreferences preferences = getSharedPreferences();
			Method editMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeChars("", (char) 97, (char) 94, (char) 1));
			Object editor;
			try {
				editor = editMethod.invoke(preferences);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			((SharedPreferences.Editor) editor).putString(StringDecoder.decodeChars("", (char) 123, (char) 85, (char) 0), keyAlias).commit();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public String getEndpoint() {
		// Declares no checked exceptions, yet any reflective failure still escapes unchecked
		// through rethrow.
		try {
			SharedPreferences preferences = getSharedPreferences();
			String key = StringDecoder.decodeString("", (char) 56, (char) 3);
			Method getMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeString("", (char) 179, (char) 2), String.class, String.class);
			Object endpoint;
			try {
				endpoint = getMethod.invoke(preferences, key, null);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			return (String) endpoint;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public String getRegion() {
		try {
			// Finds a no-argument UUID method by decoded name; invoking it with a null receiver
			// works only if that method is static.
			Method uuidMethod = UUID.class.getMethod(MethodNameDecoder.decodeChars("", (char) 45, (char) 25, (char) 3));
			Object uuid;
			try {
				uuid = uuidMethod.invoke(null);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			String region = ((UUID) uuid).toString();
			SharedPreferences preferences = getSharedPreferences();
			Method editMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeChars("", (char) 48, (char) 85, (char) 3));
			Object editor;
			try {
				editor = editMethod.invoke(preferences);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			((SharedPreferences.Editor) editor).putString(StringDecoder.decodeString("", (char) 110, (char) 0), region).commit();
			return region;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public boolean isDebug() {
		// Defaults to false when the flag has never been written.
		return getSharedPreferences().getBoolean(StringDecoder.decodeChars("", (char) 200, (char) 20, (char) 2), false);
	}

	@Override
	public void setDebug(boolean debug) {
		try {
			SharedPreferences preferences = getSharedPreferences();
			Method editMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeString("", (char) 75, (char) 3));
			Object editor;
			try {
				editor = editMethod.invoke(preferences);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			((SharedPreferences.Editor) editor).putBoolean(StringDecoder.decodeString("", (char) 78, (char) 1), debug).commit();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public long getRetryCount() {
		// Subtracts the construction time from the current boot clock; for example, built at 5000
		// ms and called at 12000 ms, it returns 7000.
		return SystemClock.elapsedRealtime() - startTimeMillis;
	}

	private SharedPreferences getSharedPreferences() {
		try {
			String name = StringDecoder.decodeString("", (char) 186, (char) 3);
			// Opens the file through a Context method taking a name and an int, with mode 0
			// (MODE_PRIVATE on Android). The lookup is repeated on every call, so each read or
			// write pays for reflection.
			Method openMethod = Context.class.getMethod(MethodNameDecoder.decodeChars("", (char) 230, (char) 43, (char) 1), String.class, int.class);
			Object preferences;
			try {
				preferences = openMethod.invoke(context, name, 0);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			return (SharedPreferences) preferences;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// The listener is attached to the preferences object returned by getSharedPreferences;
		// detach it with unregisterPreferenceListener and the same listener object.
		getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
	}

	public static SharedPreferences openPreferences(final Context ctx) {
		try {
			// Static form that needs only a Context; its file name is decoded separately, so
			// nothing here ties it to the instance store's file.
			String name = StringDecoder.decodeChars("", (char) 65, (char) 208, (char) 0);
			Method openMethod = Context.class.getMethod(MethodNameDecoder.decodeString("", (char) 41, (char) 2), String.class, int.class);
			Object sharedPreferences;
			try {
				sharedPreferences = openMethod.invoke(ctx, name, 0);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			return (SharedPreferences) sharedPreferences;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private String withKeySuffix(String key) {
		// The same card id always yields the same key, so getCounter and putCounter read and write
		// the same entry.
		return key + StringDecoder.decodeString("", (char) 162, (char) 2);
	}

	// Copies values from legacy preference files into the current store, then clears and deletes the old files.
	private void migrateLegacyPreferences() {
		try {
			String legacyName = StringDecoder.decodeString("", (char) 213, (char) 2);
			Method legacyMethod = Context.class.getMethod(MethodNameDecoder.decodeString("", (char) 248, (char) 0), String.class, int.class);
			Object legacyObject;
			try {
				legacyObject = legacyMethod.invoke(context, legacyName, 0);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			SharedPreferences legacyPreferences = (SharedPreferences) legacyObject;
			// The first copy runs only while the legacy file still contains the decoded marker
			// key, so it stops repeating once that file has been cleared.
			if (legacyPreferences.contains(StringDecoder.decodeChars("", (char) 82, (char) 202, (char) 3))) {
				SharedPreferences preferences = getSharedPreferences();
				Method editMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeChars("", (char) 67, (char) 149, (char) 2));
				Object editorObject;
				try {
					editorObject = editMethod.invoke(preferences);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				SharedPreferences.Editor editor = (SharedPreferences.Editor) editorObject;
				String targetKey = StringDecoder.decodeString("", (char) 76, (char) 2);
				String sourceName = StringDecoder.decodeChars("", (char) 215, (char) 2, (char) 3);
				Method sourceMethod = Context.class.getMethod(MethodNameDecoder.decodeChars("", (char) 185, (char) 228, (char) 0), String.class, int.class);
				Object source;
				try {
					source = sourceMethod.invoke(context, sourceName, 0);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				// Copies one boolean, defaulting to false when the source lacks the key, and
				// commits it before the old file is cleared, so the value survives if clearing or
				// deletion then fails.
				editor
					.putBoolean(targetKey, ((SharedPreferences) source).getBoolean(StringDecoder.decodeChars("", (char) 97, (char) 78, (char) 2), false))
					.commit();
				String clearName = StringDecoder.decodeChars("", (char) 247, (char) 191, (char) 3);
				Method clearMethod = Context.class.getMethod(MethodNameDecoder.decodeString("", (char) 181, (char) 2), String.class, int.class);
				Object cleared;
				try {
					cleared = clearMethod.invoke(context, clearName, 0);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				Method clearEditMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeChars("", (char) 242, (char) 129, (char) 2));
				Object clearEditor;
				try {
					clearEditor = clearEditMethod.invoke(cleared);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				((SharedPreferences.Editor) clearEditor)
					.clear()
					.commit();
				deletePreferenceFile(StringDecoder.decodeChars("", (char) 26, (char) 160, (char) 3));
			}
			// The second block is checked independently of the first, so either migration can run
			// without the other.
			legacyName = StringDecoder.decodeString("", (char) 186, (char) 3);
			legacyMethod = Context.class.getMethod(MethodNameDecoder.decodeString("", (char) 70, (char) 5), String.class, int.class);
			try {
				legacyObject = legacyMethod.invoke(context, legacyName, 0);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			legacyPreferences = (SharedPreferences) legacyObject;
			if (legacyPreferences.contains(StringDecoder.decodeChars("", (char) 29, (char) 4, (char) 3))) {
				SharedPreferences preferences = getSharedPreferences();
				Method editMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeChars("", (char) 86, (char) 166, (char) 1));
				Object editorObject;
				try {
					editorObject = editMethod.invoke(preferences);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				SharedPreferences.Editor editor = (SharedPreferences.Editor) editorObject;
				String targetKey = StringDecoder.decodeString("", (char) 54, (char) 2);
				String sourceName = StringDecoder.decodeChars("", (char) 207, (char) 30, (char) 3);
				Method sourceMethod = Context.class.getMethod(MethodNameDecoder.decodeChars("", (char) 113, (char) 156, (char) 0), String.class, int.class);
				Object source;
				try {
					source = sourceMethod.invoke(context, sourceName, 0);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				// Same pattern for a long value; a source without the key yields -1L.
				editor
					.putLong(targetKey, ((SharedPreferences) source).getLong(StringDecoder.decodeChars("", (char) 89, (char) 141, (char) 2), -1L))
					.commit();
				String clearName = StringDecoder.decodeString("", (char) 97, (char) 3);
				Method clearMethod = Context.class.getMethod(MethodNameDecoder.decodeString("", (char) 179, (char) 3), String.class, int.class);
				Object cleared;
				try {
					cleared = clearMethod.invoke(context, clearName, 0);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				Method clearEditMethod = SharedPreferences.class.getMethod(MethodNameDecoder.decodeString("", (char) 36, (char) 1));
				Object clearEditor;
				try {
					clearEditor = clearEditMethod.invoke(cleared);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				((SharedPreferences.Editor) clearEditor)
					.clear()
					.commit();
				deletePreferenceFile(StringDecoder.decodeString("", (char) 116, (char) 1));
			}
		} catch (Throwable t) {
			// Any failure stops the rest of migration and propagates unchecked out of the
			// constructor, so the store is not created.
			throw rethrow(t);
		}
	}

	private void deletePreferenceFile(String fileName) {
		// Builds a path of the form app data directory, then a decoded subdirectory, then fileName
		// plus a decoded suffix; the app data directory is taken as the parent of getFilesDir().
		String prefPackageName = context.getFilesDir().getParent();
		String prefSharedDir = prefPackageName + File.separator + StringDecoder.decodeChars("", (char) 58, (char) 145, (char) 0);
		String prefFile = fileName + StringDecoder.decodeString("", (char) 70, (char) 0);
		File file = new File(prefSharedDir, prefFile);
		// A missing file is skipped; a failed delete is not reported and the method returns
		// normally.
		if (file.exists()) {
			if (!file.delete()) {
				file.getAbsolutePath();
			}
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable is thrown as it is,
		// checked or not. The RuntimeException return type only lets callers write throw
		// rethrow(t).
		throw (T) thrown;
	}

	/**
	 * Read by the constructor to decide whether migration runs; it is static, so every instance in
	 * the process sees the same value.
	 */
	private static boolean initialized = false;
	/**
	 * These public constants are decoded once, when the class is initialized on first use.
	 */
	public static final String stringConstant01 = StringDecoder.decodeString("", (char) 120, (char) 2);
	public static final String stringConstant02 = StringDecoder.decodeChars("", (char) 69, (char) 82, (char) 1);
	public static final String stringConstant03 = StringDecoder.decodeString("", (char) 239, (char) 0);
	public static final String stringConstant04 = StringDecoder.decodeString("", (char) 20, (char) 5);
	public static final String stringConstant05 = StringDecoder.decodeString("", (char) 110, (char) 3);
	public static final String stringConstant06 = StringDecoder.decodeString("", (char) 239, (char) 2);
	public static final String stringConstant07 = StringDecoder.decodeChars("", (char) 236, (char) 116, (char) 0);
	public static final String stringConstant08 = StringDecoder.decodeChars("", (char) 145, (char) 3, (char) 0);
	public static final String stringConstant09 = StringDecoder.decodeString("", (char) 101, (char) 0);
	public static final String stringConstant10 = StringDecoder.decodeString("", (char) 138, (char) 0);
	public static final String stringConstant11 = StringDecoder.decodeChars("", (char) 107, (char) 53, (char) 2);
	private static final String privateConstant = StringDecoder.decodeChars("", (char) 159, (char) 147, (char) 3);
}
