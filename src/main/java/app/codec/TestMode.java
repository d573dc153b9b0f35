/*
 * Global static switch that starts false; enable() sets it to true, and the class has no method
 * that sets it back.
 */
package app.codec;

public class TestMode {

    public static boolean enabled = false;

    private TestMode() {
    }

    public static void enable() {
        enabled = true;
    }

}
