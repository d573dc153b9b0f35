/*
 * Answers NFC reader commands through Android host card emulation and passes each APDU to a reader
 * session built from the mobile keys API. processCommandApdu first checks that the service is
 * ready: keys are personalized and listed, the NFC predicate allows it, and the screen is on or
 * screen-off attempts are allowed. It then takes the shared acquire gate before creating a
 * session. Each command reschedules a delayed close on the handler. That timer or a deactivation
 * releases the gate and closes the session. The deactivation reason and status words become reader
 * events through the ResponseHandler overrides.
 */
package app.codec

import android.annotation.TargetApi
import android.nfc.cardemulation.HostApduService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.KITKAT)
class MobileKeyHceService : HostApduService(), ResponseHandler {
    override val logger: Logger = LoggerFactory.getLogger(MobileKeyHceService::class.java)!!
    private val handler = Handler()
    /**
     * Holds -1 until onDeactivated first runs, and getResult maps whatever value is stored here.
     */
    private var deactivationReason: Int = -1
    /**
     * Assigned only when this service newly acquires the gate. closeReaderSession reads it only
     * after release succeeds.
     */
    private lateinit var readerSession: ReaderSession

    fun getMobileKeys(): MobileKeys = MobileKeysApi.getInstance().mobileKeys

    override fun getSession(): Session = Session.from(this)

    fun getNfcParameters(): NfcParameters = MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    private fun shouldAttemptNfcWithScreenOff() = getNfcParameters().attemptNfcWithScreenOff()

    private fun isNfcPredicateEnabled(): Boolean = getNfcParameters().attemptNfcPredicate().attemptNfc()

    private fun getCredentialStore(): AcquireGate = (getMobileKeys() as InternalMobileKeys).acquireGate()

    /**
     * A timeout of zero or less means no practical limit. For example, 0 becomes Integer.MAX_VALUE
     * ms, about 24.8 days.
     */
    private fun getSessionTimeoutMs(): Long {
        val timeoutMs = getNfcParameters().timeout()
        return if (timeoutMs > 0) timeoutMs.toLong() else Integer.MAX_VALUE.toLong()
    }

    fun isReadyToProcess(): Boolean {
        return hasPersonalizedKeys() && isNfcPredicateEnabled() && (ScreenUtils.isScreenOn(applicationContext) || shouldAttemptNfcWithScreenOff())
    }

    private fun hasPersonalizedKeys(): Boolean {
        try {
            // Any exception from the API counts as not ready, so processCommandApdu declines the
            // command and does not throw.
            return getMobileKeys().endpointInfo.isPersonalized && getMobileKeys().listMobileKeys().isNotEmpty()
        } catch (e: Exception) {
            return false
        }
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray? {
        // Null gives the reader no immediate response to this command.
        if (!isReadyToProcess()) {
            return null
        }
        // A new session is created only when the gate is newly acquired. While the gate is held,
        // later APDUs reuse the existing session.
        if (!getCredentialStore().isHeldBy(this)) {
            if (!getCredentialStore().tryAcquire(this)) {
                return null
            }
            readerSession = createReaderSession()
        }
        handler.removeCallbacks(::closeReaderSession)
        val res = readerSession.process(ApduCommand.parse(commandApdu)).toBytes()
        // Close the session once the NFC timeout has passed
        handler.postDelayed(::closeReaderSession, getSessionTimeoutMs())
        return res
    }

    /**
     * The reason is stored before closing so that getResult can map it to a reader event.
     */
    override fun onDeactivated(reason: Int) {
        deactivationReason = reason
        closeReaderSession()
    }

    private fun closeReaderSession() {
        // The pending timer is cleared and the session closed only when release returns true.
        // Otherwise both stay as they are.
        if (getCredentialStore().release(this, CLOSE_DELAY_MS)) {
            handler.removeCallbacks(::closeReaderSession)
            readerSession.close()
        }
    }

    override fun getLabel(): String {
        return StringDecoder.decode("", '_', '\u00d7', '\u0000')
    }

    override fun getContext(): Any = ReaderEvents.create()

    override fun getResult(): Any = ReaderEvents.fromDeactivationReason(deactivationReason)

    /**
     * Converts the status word to a connection info type, then to a reader event.
     */
    override fun handleStatusWord(statusWord: StatusWord): Any? {
        return ReaderEvents.fromInfoType(ReaderConnectionInfoType.fromStatusWord(statusWord))
    }

    override fun onEvent(event: Event) {
        event.dispatch()
    }

    fun createReaderSession(): ReaderSession {
        return ReaderSessionFactory.create(getMobileKeys(), this)
    }

    companion object {
        private const val CLOSE_DELAY_MS: Long = 2000
    }
}
