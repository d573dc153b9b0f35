/*
 * Runs a BLE scan inside a foreground service. Each start command first applies or drops the
 * foreground notification according to the intent extras. It then checks BLE permission, SDK
 * initialization and BLE support, and the service stops itself if any check fails. A process-wide
 * atomic flag lets only the first start after a disable build the looper thread and scan session.
 * onDestroy hands the session's callback off to that thread.
 */
package app.codec

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Background BLE scanner, run as a foreground service.
 */
abstract class ForegroundScanService : Service() {

    /**
     * Open so subclasses can replace it; the default reads the controller from the MobileKeysApi
     * singleton on every access.
     */
    open val readerConnectionController: ReaderConnectionController
        get() = MobileKeysApi.getInstance().readerConnectionController

    /**
     * Set only when a start creates the scanner; while null, onDestroy does nothing.
     */
    private var scanSession: ModeController? = null
    private var bleScanner: LooperThread? = null
    /**
     * Remembered so a later start intent without a notification extra can re-enter foreground with
     * the same notification.
     */
    private var foregroundNotification: Notification? = null


    /**
     * Open factory hook; onStartCommand calls it at most once per flag cycle, passing
     * getScanConfiguration(), then initializes and starts the result.
     */
    open fun createScanner(configuration: ScanConfiguration, looperThread: LooperThread): ModeController {

        // Reads the open property once, so a subclass override is what the controller receives.
        val mobileKeys = mobileKeys
        return ModeController(applicationContext, configuration, looperThread, mobileKeys)
    }


    open fun getScanConfiguration(): ScanConfiguration = readerConnectionController.scanConfiguration

    companion object ScanServiceHelper {
        @JvmField var NOTIFICATION_EXTRA = StringDecoder.decodeWithKey("", '\u00d9', '\u00d5', '\u0003')
        @JvmField var STOP_EXTRA = StringDecoder.decode("", '@', '\u0002')

        private val log: Logger = LoggerFactory.getLogger(ScanServiceHelper::class.java)


        /**
         * Shared by every instance: set by a start command, cleared by disableScanService.
         */
        private val started = AtomicBoolean(false)


        @JvmStatic
        fun disableScanService(context: Context) {
            // Returns early unless the flag was set, so a second disable in a row does nothing.
            if (!started.compareAndSet(true, false)) {
                return
            }
            context.stopService(Intent(context, BleScanService::class.java))
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, false)
        }

        /**
         * The same id for every startForeground call, so re-posting replaces the earlier
         * notification.
         */
        private const val NOTIFICATION_ID = 432
    }

    /**
     * Stops the scan session, then hands off to the scanner thread.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The lambda runs only when resumeRoles invokes it, and then it posts handleScannerEvent
        // onto the scanner thread instead of running it here.
        scanSession?.resumeRoles {
            bleScanner?.let { thread ->
                thread.post {
                    thread.handleScannerEvent()
                }
            }
        }
    }


    override fun onCreate() {
        super.onCreate()
    }

    open val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys



    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // A notification extra wins: the service goes foreground with it and keeps it.
            val notification = intent.getParcelableExtra<Notification>(NOTIFICATION_EXTRA)
            if (notification != null) {
                foregroundNotification = notification
                startForeground(NOTIFICATION_ID, notification)
            } else {
                // Without a notification, a stop extra leaves foreground and removes the
                // notification; any other intent re-posts the remembered one.
                if (intent.hasExtra(STOP_EXTRA)) {
                    stopForeground(true)
                    foregroundNotification = null
                } else if (foregroundNotification != null) {
                    startForeground(NOTIFICATION_ID, foregroundNotification!!)
                }
            }
        }

        // The flag flips on the first call whether or not the checks below pass.
        val first = started.compareAndSet(false, true)

        if (!BleSupportHelper.hasBlePermission(this)) {
            stopSelf()
        } else if (!MobileKeysApi.getInstance().isInitialized) {
            stopSelf()
        } else if (!BleSupportHelper.supportsBle(this)) {
            stopSelf()
        } else {
            if (first) {
                // Only the first start creates and starts the scanner.
                val looperThread = LooperThread.create(StringDecoder.decodeWithKey("", '\u00ba', '\u0006', '\u0003')) as LooperThread
                bleScanner = looperThread

                // apply runs initialize before startScanning, then the controller is stored.
                scanSession =
                    createScanner(getScanConfiguration(), looperThread).apply {
                        initialize()
                        startScanning()
                    }
            }
        }

        // START_STICKY lets the system recreate the service with a null intent, which the null
        // check above covers.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

}
