/*
 * Adapts a caller-supplied Android Handler by storing it in the inherited handler field.
 */
package app.codec;

import android.os.Handler;

public class HandlerDispatcher extends HandlerTaskBase {

    public HandlerDispatcher(Handler handler) {
        this.handler = handler;
    }

}
