/*
 * A single no-argument, no-result action to be run.
 */
package app.codec;

public interface Task {
    void run();
}
