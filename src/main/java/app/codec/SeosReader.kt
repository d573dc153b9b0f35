/*
 * Adapts a MobileKeys reader session to the ReaderApi and KeyAccessor interfaces. connect opens
 * the session once through openSession, transceive sends APDUs through transmitApdu, and close
 * ends the session and schedules a readback. SELECT AID commands get special handling: a supported
 * AID makes the session select the Seos applet, and the response from selectResult is returned in
 * its place. Failures are raised as SeosException inside this class and as BleException across the
 * ReaderApi calls.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants
import java.io.Closeable

class SeosReader(
    private val mobileKeys: MobileKeys
) : ReaderApi, KeyAccessor, Closeable {

    private var session: ReaderSession? = null
    private val logger = classLogger()
    /**
     * Set when the first session opens and not cleared by closeSession. Combined with a session
     * that is no longer open, it makes getNeedsReopen true.
     */
    private var opened: Boolean = false
    override val flags: Int get() = 0
    override val errorMessage: String? get() = null

    override fun getNeedsReopen(): Boolean = !isSessionOpen && opened
    override val isSessionOpen: Boolean get() = session?.isSessionOpen ?: false

    @Throws(SeosException::class)
    fun transmitApdu(commandApdu: ByteArray): ApduResponse {
        StringBuilder(uugugg.bКК041A041A041AКК("", '\u0089', '\u0003')).append(HexUtils.toHex(commandApdu))
        // If there is no session, the elvis branch below throws SeosException with FILE_NOT_FOUND.
        session?.let { s ->
            try {
                val command = ApduCommand.parse(commandApdu)
                val res =
                    if (command.isSelectAid) {
                        val aid = command.data
                        // An unsupported AID is answered locally with FILE_NOT_FOUND, and the
                        // session is never contacted.
                        if (!isSupportedAid(aid)) {
                            HexUtils.toHex(aid)
                            return ApduResponse(StatusWord.FILE_NOT_FOUND.toBytes(), StatusWord.FILE_NOT_FOUND)
                        }
                        // Whatever AID was requested, the session selects the Seos applet AID.
                        // Only on NO_ERROR is the response from selectResult(aid) returned
                        // instead.
                        s.process(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()))
                            .let { selectRes ->
                                if (selectRes.status() == StatusWord.NO_ERROR)
                                    selectResult(aid)
                                else selectRes
                            }
                    } else s.process(command)
                StringBuilder(uugugg.bКК041A041A041AКК("", '\u00d1', '\u0000')).append(res.toHexString())
                return ApduResponse(res.toBytes(), res.status())
            } catch (e: RuntimeException) {
                HexUtils.toHex(commandApdu)
                return ApduResponse(StatusWord.WRONG_LENGTH.toBytes(), StatusWord.WRONG_LENGTH)
            }
        }
            ?: throw SeosException(uugugg.bК041A041A041A041AКК("", '&', '\u00d7', '\u0001'), StatusWord.FILE_NOT_FOUND)
    }

    @Throws(SeosException::class)
    fun openSession() {
        // Later calls return early once a session has been opened, so calling connect again does
        // not open a second one.
        if (opened)
            return
        try {
            session = mobileKeys.openReaderSession()
            opened = true
        } catch (e: MobileKeysException) {
            throw SeosException(uugugg.bКК041A041A041AКК("", '\u009f', '\u0001'), e, StatusWord.UNKNOWN)
        } catch (e: RuntimeException) {
            throw SeosException(uugugg.bКК041A041A041AКК("", 'h', '\u0005'), e, StatusWord.UNKNOWN)
        }
    }

    fun closeSession() {
        session?.close()
        mobileKeys.scheduleReadback()
    }
    override fun connect(): ByteArray? {
        try {
            openSession()
        } catch (e: SeosException) {
            throw BleException(e.message)
        }
        // Connecting produces no data, so null is always returned.
        return null
    }

    override fun close() {
        closeSession()
    }

    override fun transceive(apduCommand: ByteArray): ByteArray {
        try {
            return transmitApdu(apduCommand).bytes
        } catch (e: SeosException) {
            throw BleException(e.message)
        }
    }

    fun requestReadback() {
        mobileKeys.scheduleReadback()
    }

    /**
     * Builds a new reader on the same MobileKeys, with its own unopened session state.
     */
    override fun duplicate(): ReaderApi =
        SeosReader(mobileKeys)

    class ApduResponse(
        val bytes: ByteArray,
        val status: StatusWord
    )
}
