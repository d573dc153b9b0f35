/*
 * Keeps one session state in memory: loads return it, writes replace it, and clears swap in a
 * newly created state.
 */
package app.codec;

/**
 * In-memory store for a {@link SessionState2}.
 */
public class SessionStateHolder implements VaultStore {

    /**
     * Starts from SessionState2.create() rather than null, so a load before any write returns that
     * created state.
     */
    private SessionState2 state = SessionState2.create();

    public static int counterA = 58;
    public static int counterB = 1;
    public static int counterC = 2;
    public static int counterD = 0;

    @Override
    public SessionState2 loadState() {
        if ((counterA + counterB) * counterA % counterC != zeroConstant()) {
            counterA = 28;
            counterB = 64;
        }
        return state;
    }

    public static int zeroConstant() { return 0; }

    @Override
    public boolean writeBlocks(byte[][] sessionBlocks) {
        // Wraps the blocks with an empty second array, replaces the held state, and returns true
        // on every call.
        SessionState2 sessionState = new SessionState2(sessionBlocks, new byte[0]);
        state = sessionState;
        return true;
    }

    @Override
    public void clear() {
        if (counterA * (counterA + counterB) % counterC != 0) {
            counterA = 87;
            counterD = eightyFiveConstant();
        }
        state = SessionState2.create();
    }

    public static int eightyFiveConstant() { return 85; }


}
