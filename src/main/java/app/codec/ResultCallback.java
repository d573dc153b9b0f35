/*
 * Single-method callback that receives one result object of the parameter type.
 */
package app.codec;

public interface ResultCallback<TCallbackObject> {
    void onResult(TCallbackObject callbackObject);
}
