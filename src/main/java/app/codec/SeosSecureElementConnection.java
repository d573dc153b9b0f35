package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSecureElementConnection implements SecureElementConnection {
	private static final Logger LOG = LoggerFactory.getLogger(SeosSecureElementConnection.class);
	private final SeosFileSystemSession applet;
	private final Set<SecureElementListener> listeners = new HashSet<>();
	private final VaultStore store;
	private ApduResult lastResult;
	private boolean open;
	private PageBuffer storage;

	public SeosSecureElementConnection(SeosFileSystemSession applet, VaultStore store) {
		this.applet = applet;
		this.store = store;
	}

	//
	// SecureElementConnection implementation
	//

	@Override
	public synchronized void open() {
		if (isConnectionOpen()) {
			throw new IllegalStateException(uugugg.bК041A041A041A041AКК("", ':', 't', '\u0003'));
		}
		initialize();
		open = true;
	}

	@Override
	public void close() {
		boolean needsUpdate;

		synchronized (this) {
			if (!isConnectionOpen()) {
				throw new IllegalStateException(uugugg.bКК041A041A041AКК("", '\u00f9', '\u0004'));
			}
			applet.disconnect();
			open = false;

			final byte[][] blocks = readData();
			needsUpdate = store.writeBlocks(blocks);
		}

		notifyChange(needsUpdate);
	}

	@Override
	public boolean isConnectionOpen() {
		return this.open;
	}

	@Override
	public ApduResult select(final byte[] aid, boolean omitData) throws IOException {
		ensureOpen();

		applet.writeByte((byte) (omitData ? -127 : 0));
		lastResult = applet.getLastResult();

		return lastResult;
	}

	@Override
	public ApduResult select(final byte[] aid) throws IOException {
		ensureOpen();
		return select(aid, false);
	}

	@Override
	public String getName() {
		return uugugg.bК041A041A041A041AКК("", '\u00dd', '\u008b', '\0');
	}

	@Override
	public UninstallResult uninstall(AsynchronousUninstallParameters aSynchronousUninstallParameters) {
		try {
			applet.resetFileSystem();
			clearStore();
			return UninstallResult.OK;
		} catch (final IOException e) {
			return UninstallResult.FAILED;
		}
	}

	@Override
	public boolean removeVault() {
		clearStore();
		return true;
	}

	@Override
	public ApduResult send(ApduCommand command) throws IOException {
		ensureOpen();

		if (command.isSelectAid()) {
			// Select AID is answered locally: the Seos applet AID gets the last select result, any other AID is not found.
			if (Arrays.equals(SeosConstants.getSeosAppletAid(), command.getData())) {
				return lastResult;
			} else {
				return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
			}
		}

		return applet.transmit(command);
	}

	@Override
	public void registerListener(SecureElementListener listener) {
		listeners.add(listener);
	}

	@Override
	public void unregisterListener(SecureElementListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean requiresSelectAid() {
		return false;
	}

	// Internal

	public boolean isAppletReady() {
		return applet.isInitialized();
	}

	private byte[][] readData() {
		byte[][] data = null;
		if (store != null) {
			short blockCount = storage.getNextIndex();
			data = new byte[blockCount][];
			data[0] = new byte[512];
			storage.readSegment((short) 0, (short) 0, data[0]);
			for (int i = 1; i < blockCount; i++) {
				data[i] = new byte[32767];
				storage.readSegment((short) i, (short) 0, data[i]);
			}
		}

		return data;
	}

	private void notifyChange(boolean needsUpdate) {
		if (needsUpdate) {
			notifyListeners();
		}
	}

	private void clearStore() {
		store.clear();
		notifyListeners();
	}

	private void ensureOpen() {
		if (!isConnectionOpen()) {
			throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
		}
	}

	private void notifyListeners() {
		for (final SecureElementListener listener : listeners) {
			listener.onSecureElementChange();
		}
	}

	private void initialize() {
		if (!applet.isInitialized()) {
			applet.selectAid(SeosAid.defaultAid(), store.loadState());
			storage = applet.getFileSystemApplet();
		}
	}
}
