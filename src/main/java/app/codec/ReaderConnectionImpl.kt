/*
 * Controls reader connections by passing each request on to the BLE scan service, the HCE
 * component, the NFC network reader activity or the network reader controller. A scan starts only
 * when this app's own process is at foreground importance. Otherwise a handler checks again after
 * a delay, a limited number of times. startScanning and stopScanning share that handler and both
 * clear its pending retries, so only one retry chain exists and a late retry cannot undo a stop.
 * Reader listing and opening go through the scan configuration's root opening trigger.
 */
package app.codec

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.usage.NetworkStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.api.network.NfcTagNetworkReaderActivity
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import kotlin.reflect.KClass

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class ReaderConnectionImpl(context: Context,
                                    override val scanConfiguration: ScanConfiguration,
                                    override val nfcParameters: NfcParameters,
                                    val networkReaderController: NetworkReaderController) : ReaderConnectionController {

    // Try maximum 3 times to start scanning, wait for 200ms if app not in foreground
    private val SCAN_RETRIES = 3
    /**
     * With SCAN_RETRIES at 3 and this delay, scheduleScan checks once at once and then at about
     * 200, 400 and 600 ms, so scanning is given up without error after the fourth failed check.
     */
    private val WAIR_MILLIS = 200L
    private val appContext: Context = context.applicationContext
    private val logger: Logger = LoggerFactory.getLogger(ReaderConnectionImpl::class.java)!!

    /**
     * Created on first use, a no-argument Handler binds to the Looper of the calling thread, so
     * the first call that touches it must come from a thread that has one; retries then run on
     * that thread.
     */
    private val handler: Handler by lazy { Handler() }

    override fun startScanning() {
        // Fails fast with ServiceNotInForegroundException when the configuration does not allow
        // background scanning, before any retry is queued.
        if (!scanConfiguration.allowBackgroundScanning()) {
            throw ServiceNotInForegroundException(uugugg.bК041A041A041A041AКК("", '\u0096', 'q', '\u0002'))
        }
        // Drops retries still pending from an earlier call, so two retry chains never run side by
        // side.
        handler.removeCallbacksAndMessages(null)
        scheduleScan(SCAN_RETRIES)
    }

    private fun scheduleScan(retries: Int) {
        // Each attempt either starts the service or, while retries remain, posts itself again with
        // one fewer retry; at zero it just stops.
        if (isAppInForeground()) {
            BleScanService.startScanning(appContext)
        } else if (retries > 0) {
            handler.postDelayed({ scheduleScan(retries-1) }, WAIR_MILLIS)
        }
    }

    private fun isAppInForeground(): Boolean {
        val getSystemService: (String) -> Any? = appContext.applicationContext::getSystemService
        val serviceClass: KClass<*> = ActivityManager::class
        // Look up the system service name that belongs to the requested manager class
        val systemService = when (serviceClass) {
            PowerManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '6', '\u0002'))
            WindowManager::class -> getSystemService(uugugg.bК041A041A041A041AКК("", '{', '\u0099', '\u0000'))
            LayoutInflater::class -> getSystemService(uugugg.bКК041A041A041AКК("", '\u0011', '\u0001'))
            ActivityManager::class -> getSystemService(uugugg.bК041A041A041A041AКК("", '|', 'D', '\u0001'))
            AlarmManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '\u0007', '\u0000'))
            NotificationManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '\u0002', '\u0005'))
            KeyguardManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '\u00c2', '\u0002'))
            LocationManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '\u0088', '\u0001'))
            SearchManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '\u009d', '\u0005'))
            Vibrator::class -> getSystemService(uugugg.bКК041A041A041AКК("", 'l', '\u0000'))
            ConnectivityManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '\u00a4', '\u0004'))
            WifiManager::class -> getSystemService(uugugg.bК041A041A041A041AКК("", '\u0006', '\u00dd', '\u0002'))
            AudioManager::class -> getSystemService(uugugg.bК041A041A041A041AКК("", '\u00b8', '\u00ae', '\u0000'))
            MediaRouter::class -> getSystemService(uugugg.bК041A041A041A041AКК("", '\u00d5', '\u00c5', '\u0001'))
            TelephonyManager::class -> getSystemService(uugugg.bК041A041A041A041AКК("", '~', '\u001e', '\u0001'))
            InputMethodManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", 'O', '\u0003'))
            UiModeManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '/', '\u0004'))
            DownloadManager::class -> getSystemService(uugugg.bК041A041A041A041AКК("", '\u00ee', 'E', '\u0000'))
            BluetoothManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '\u00ec', '\u0003'))
            BatteryManager::class -> getSystemService(uugugg.bК041A041A041A041AКК("", '\u008f', '\u0001', '\u0001'))
            JobScheduler::class -> getSystemService(uugugg.bК041A041A041A041AКК("", 'o', '\u0010', '\u0003'))
            SubscriptionManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '8', '\u0000'))
            NetworkStatsManager::class -> getSystemService(uugugg.bКК041A041A041AКК("", '\u00e5', '\u0003'))
            else -> throw UnsupportedSystemServiceException(ActivityManager::class.simpleName!!)
        }
        // The looked-up service is cast to ActivityManager, so getSystemService returning null
        // would throw here rather than return false.
        val activityManager = systemService as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses

        if (runningAppProcesses != null) {
            // Finds this app's own entry by matching the current process id; a null process list
            // or no matching entry counts as not in the foreground.
            val applicationProcesses = runningAppProcesses.firstOrNull { it.pid == android.os.Process.myPid() }
            return applicationProcesses?.let {
                // Lower importance values mean more important, so IMPORTANCE_FOREGROUND (100)
                // passes while a foreground service (125) or visible process (200) does not.
                it.importance <=  ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            } ?: false
        }
        return false
    }

    override fun startForegroundScanning(notification: Notification?) {
        // A foreground service needs a notification to show, so null is rejected with
        // IllegalArgumentException before the service is touched.
        if (notification == null) {
            throw IllegalArgumentException(uugugg.bК041A041A041A041AКК("", '\u0097', '\u00ce', '\u0001'))
        }
        BleScanService.startForegroundScanning(appContext, notification)
    }

    override fun stopScanning() {
        // Clearing pending retries first keeps a delayed scheduleScan from starting the service
        // again after this stop.
        handler.removeCallbacksAndMessages(null)
        BleScanService.stopScanning(appContext)
    }

    override fun enableHce() {
        // Below API level 19 (KitKat) this does nothing; the HceService component is only switched
        // on from 19 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, true)
        }
    }

    override fun disableHce() {
        // Same API gate as enableHce; older devices are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, false)
        }
    }

    override fun enableNetworkOpeningsViaNfc() {
        // The flag is set on the NfcTagNetworkReaderActivity class itself, not on an instance held
        // by this controller.
        NfcTagNetworkReaderActivity.setEnabled(true)
    }

    override fun disableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(false)
    }

    /**
     * Worked out on each read from whether BleScanService is running, so it also reflects starts
     * and stops made elsewhere and stays false during the retry delay.
     */
    override val isScanning: Boolean get() = AndroidComponentUtil.isServiceRunning(appContext, BleScanService::class.java)

    /**
     * Fetches the trigger's reader list again and counts it, so the count matches the list at the
     * moment of the call.
     */
    override fun countReaders(): Int = scanConfiguration.rootOpeningTrigger.listReaders().size

    override fun listReaders(): List<Reader>? = scanConfiguration.rootOpeningTrigger.listReaders()

    /**
     * Read from the network reader controller on every access and may be null.
     */
    override val networkParameters: NetworkParameters? get() = networkReaderController.networkConfiguration()

    override fun openReader(reader: Reader, type: OpeningType) {
        scanConfiguration.rootOpeningTrigger.openReader(reader, type)
    }

    override fun openNetworkReader(tlsUrl: String) {
        // Uri.parse does not validate the string, so a malformed URL is passed on unchanged for
        // the controller to handle.
        networkReaderController.openNetworkReader(Uri.parse(tlsUrl))
    }
}
