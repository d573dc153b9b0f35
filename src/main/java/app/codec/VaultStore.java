/*
 * Persists vault state: loaded on open, blocks written on close, cleared on removal.
 */
package app.codec;

public interface VaultStore {

	SessionState2 loadState();

	/**
	 * Returning true makes the connection notify its listeners.
	 */
	boolean writeBlocks(byte[][] blocks);

	void clear();
}
