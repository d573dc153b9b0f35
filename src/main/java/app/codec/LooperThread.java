package app.codec;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LooperThread extends HandlerTaskBase {

    private static final Logger LOG = LoggerFactory.getLogger(LooperThread.class);
    private final Thread thread;
    private final Semaphore readySemaphore;

    public LooperThread(String name) {
        thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler();
                readySemaphore.release();
                Looper.loop();
            }
        };
        thread.setName(name);
        readySemaphore = new Semaphore(0);
    }

    public static final TaskHandler create(String name) {
        return new LooperThread(name).startAndWait();
    }

    public boolean isAlive() {
        return thread.isAlive();
    }

    @Override
    public void quitLooper() {
        handler.post(new QuitTask());
    }

    private TaskHandler startAndWait() {
        try {
            try {
                Thread.class.getMethod(MethodNameResolver.resolveName("57%7:", 'R', '\u0090', '\u0000'), new Class[0]).invoke(thread, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Spin until the looper thread has created its handler
            while (this.handler == null) {
                this.readySemaphore.tryAcquire();
            }
            return this;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private class QuitTask implements Runnable {
        private QuitTask() {
        }

        @Override
        public void run() {
            try {
                handler.getLooper().quit();
            } catch (Exception ignored) {
            }
        }
    }
}
