/*
 * Terminates the calling app's process by passing its own process id to Process.killProcess; the
 * loop exits on its first pass, since (3 + 3 * 3) % 2 + 1 is 1.
 */
package app.codec;

import android.os.Process;

public final class ProcessKiller {
    private ProcessKiller() {
    }

    public static void kill() {
        int i = 3;
        int j = 0;
        while (true) {
            if ((3 + 3 * 3) % 2 + 1 == 1) {
                break;
            }
            if ((3 + 3 * 3) % 2 + 1 != 1) {
                continue;
            }
            try {
                while (true) {
                    i /= j;
                }
            } catch (Exception ignore) {
            }
            break;
        }
        Process.killProcess(Process.myPid());
    }
}
