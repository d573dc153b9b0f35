/*
 * Turns raw or parsed APDU commands and responses into short readable strings. The public format
 * methods parse bytes into ApduCommand or ApduResult and hand them to describeCommand or
 * describeResult. Any Exception raised while parsing or describing is caught there. It is replaced
 * by a fallback string holding the exception's type name and, except for parsed responses, the
 * input in hex. describeCommand identifies a command by comparing its header with reference
 * commands built by SeosApduFactory; the first match wins. It then adds details decoded from the
 * data field through TlvSet, SeosInputStream or OID conversion.
 */
package app.codec

import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.domain.SeosTag
import com.assaabloy.seos.access.internal.util.BitOperation
import com.assaabloy.seos.access.util.SeosConstants

import java.io.IOException

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.slf4j.LoggerFactory

/**
 * Converts command/response APDUs into readable summaries.
 */
internal object ApduFormatter {

    private val LOG = LoggerFactory.getLogger(ApduFormatter::class.java)

    @JvmStatic
    fun formatCommandBytes(bytes: ByteArray): String {
        return try {
            // Parsing and formatting share one try, so for any Exception the caller gets the
            // fallback text below instead of an error.
            formatCommand(ApduCommand.parse(bytes))
        } catch (e: Exception) {
            HexUtils.toHex(bytes)
            // The fallback is built from fixed pieces, the exception's type name from
            // TypeNames.typeName, and the input bytes in hex.
            uugugg.bК041A041A041A041AКК("", '8', '\u00cb', '\u0000') + TypeNames.typeName(e) +
                uugugg.bКК041A041A041AКК("", '\u00da', '\u0005') + HexUtils.toHex(bytes) +
                uugugg.bКК041A041A041AКК("", '\u00f8', '\u0001')
        }
    }

    @JvmStatic
    fun formatCommand(command: ApduCommand): String {
        return try {
            // describeCommand throws for several data shapes, such as a one-byte get-data payload
            // or an authentication value shorter than eight bytes, and each of these ends up here.
            describeCommand(command)
        } catch (e: Exception) {
            command.toHexString()
            // The command's own hex rendering sits between the exception type name and the closing
            // piece.
            uugugg.bКК041A041A041AКК("", '\u0003', '\u0003') + TypeNames.typeName(e) +
                uugugg.bК041A041A041A041AКК("", '!', '5', '\u0002') + command.toHexString() +
                uugugg.bКК041A041A041AКК("", '\u00ee', '\u0003')
        }
    }

    @JvmStatic
    fun formatResponseBytes(bytes: ByteArray): String {
        return try {
            // Building the ApduResult and describing it share this try, so a failure in either
            // gives the fallback below.
            formatResponse(ApduResult(bytes))
        } catch (e: Exception) {
            HexUtils.toHex(bytes)
            uugugg.bКК041A041A041AКК("", 'A', '\u0005') + TypeNames.typeName(e) +
                uugugg.bК041A041A041A041AКК("", 'S', '\u0091', '\u0002') + HexUtils.toHex(bytes) +
                uugugg.bКК041A041A041AКК("", '\u00fe', '\u0003')
        }
    }

    @JvmStatic
    fun formatResponse(result: ApduResult): String {
        return try {
            describeResult(result)
        } catch (e: Exception) {
            // Unlike the other three fallbacks, this one carries no hex of the response, only the
            // exception's type name.
            uugugg.bКК041A041A041AКК("", 'C', '\u0001') + TypeNames.typeName(e) +
                uugugg.bК041A041A041A041AКК("", '\u00d9', '\u00f8', '\u0002')
        }
    }

    private fun describeResult(result: ApduResult): String {
        // The data length in bytes is formatted into a pattern, e.g. a 12-byte payload puts 12
        // into it; it stays empty when the result has no data.
        val bytes = if (result.hasData()) {
            String.format(uugugg.bК041A041A041A041AКК("", ',', 'P', '\u0001'), result.data().size)
        } else {
            ""
        }
        // The status text is cut between two marker substrings. If either marker is absent,
        // indexOf returns -1 and substring throws, so formatResponse returns its fallback for the
        // whole response.
        val statusWord = result.status().toString()
        // Cut the relevant part out of the status word's text and clean it up
        var status = statusWord.substring(
            statusWord.indexOf(uugugg.bКК041A041A041AКК("", '\u00cb', '\u0004'), 0),
            statusWord.indexOf(uugugg.bКК041A041A041AКК("", '\u001c', '\u0003'), 0)
        )
        // The three replacements run in sequence on the cut text, so each one sees the output of
        // the ones before it.
        status = status.replace(uugugg.bК041A041A041A041AКК("", '\u00a7', 'N', '\u0001'), "")
        status = status.replace(uugugg.bК041A041A041A041AКК("", 'I', '\u00d0', '\u0000'), "")
        status = status.replace(
            uugugg.bКК041A041A041AКК("", '9', '\u0000'),
            uugugg.bКК041A041A041AКК("", '\u008b', '\u0005')
        )
        // The result is the cleaned status text, then the status word in hex, then the data-length
        // part when there is one.
        return status + uugugg.bК041A041A041A041AКК("", '=', '\u00de', '\u0000') +
            result.status().toHexString() +
            uugugg.bК041A041A041A041AКК("", '\u00b7', 'h', '\u0003') + bytes
    }

    private fun describeCommand(cmd: ApduCommand): String {
        // Secure messaging plus chaining is tested first; otherwise a command with both flags
        // would get only one of the single-flag labels.
        val chained = if (cmd.usesSecureMessaging() && cmd.isChained) {
            uugugg.bКК041A041A041AКК("", 'q', '\u0003')
        } else if (cmd.isChained) {
            uugugg.bКК041A041A041AКК("", '\u00c7', '\u0001')
        } else if (cmd.usesSecureMessaging()) {
            uugugg.bК041A041A041A041AКК("", '\u00d9', 'A', '\u0003')
        } else {
            ""
        }

        // Checks run top to bottom and the first match returns. matchesHeader also accepts a match
        // on the first three header bytes. A command is therefore labelled by the earliest
        // reference sharing those bytes, so reordering these checks can change the output.
        if (matchesHeader(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()), cmd)) {
            return chained + uugugg.bКК041A041A041AКК("", '\u00c8', '\u0004') + HexUtils.toHex(cmd.data)
        }

        if (matchesHeader(SeosApduFactory.selectAdfCommand(adfId, adfNames), cmd)) {
            return chained + uugugg.bК041A041A041A041AКК("", '\u00fb', '\u00d4', '\u0001') + describeTlvObjects(cmd.data)
        }

        if (matchesHeader(SeosApduFactory.listAdfCommand(false, false), cmd)) {
            // The fourth header byte is read as two flag bits. Each bit alone selects its own
            // label, and both together give a combined label that is tested first. With neither
            // bit set, no mode text is added.
            val mode = cmd.header[3]
            val modeText = if (BitOperation.isBitSet(mode, 0) && BitOperation.isBitSet(mode, 1)) {
                uugugg.bК041A041A041A041AКК("", '\u0014', '\u00de', '\u0002')
            } else if (BitOperation.isBitSet(mode, 0)) {
                uugugg.bКК041A041A041AКК("", '\u001b', '\u0005')
            } else if (BitOperation.isBitSet(mode, 1)) {
                uugugg.bКК041A041A041AКК("", 'E', '\u0003')
            } else {
                ""
            }
            return chained + uugugg.bКК041A041A041AКК("", '\u00b0', '\u0004') + modeText
        }

        if (matchesHeader(SeosApduFactory.selectGlobalAdfWithResponseCommand(adfId), cmd)) {
            // Here the chaining prefix is passed through the format pattern along with the fourth
            // header byte, instead of being concatenated in front.
            return String.format(uugugg.bК041A041A041A041AКК("", '\u0004', '\u009d', '\u0002'), chained, cmd.header[3])
        }

        if (matchesHeader(SeosApduFactory.selectGlobalAdfCommand(), cmd)) {
            return chained + uugugg.bКК041A041A041AКК("", '\u00bb', '\u0004')
        }

        if (matchesHeader(SeosApduFactory.getChallengeCommand(adfId, byteArrayOf()), cmd)) {
            // parseTlv gives null for empty or unparseable data, which leaves the plate label
            // empty. When both tags are present, TAG_ONE wins.
            val tlv = parseTlv(cmd)
            var terminalPlate = ""
            if (tlv != null) {
                if (tlv.hasTag(TlvSet.TAG_ONE)) {
                    terminalPlate = uugugg.bКК041A041A041AКК("", '=', '\u0001')
                } else if (tlv.hasTag(TlvSet.TAG_TWO)) {
                    terminalPlate = uugugg.bК041A041A041A041AКК("", '\u00c0', 'R', '\u0002')
                }
            }
            return String.format(
                uugugg.bКК041A041A041AКК("", 'W', '\u0004'),
                chained,
                terminalPlate,
                cmd.header[3],
                HexUtils.toHex(cmd.data)
            )
        }

        if (matchesHeader(SeosApduFactory.getDataCommand(emptyBytes), cmd)) {
            var object_ = ""
            if (hasNonEmptyData(cmd)) {
                val data = cmd.data
                // A leading objectTag skips two bytes and a leading alternateTag one: data 5C 02
                // AB CD shows ABCD, and 4D AB shows AB. A one-byte payload equal to objectTag
                // makes copyOfRange throw, so formatCommand returns its fallback.
                if (data!![0] == objectTag) {
                    object_ = uugugg.bК041A041A041A041AКК("", 'l', '\u00cd', '\u0001') + HexUtils.toHex(data.copyOfRange(2, data.size))
                } else if (data[0] == alternateTag) {
                    object_ = uugugg.bКК041A041A041AКК("", 'W', '\u0003') + HexUtils.toHex(data.copyOfRange(1, data.size))
                }
            }
            return chained + uugugg.bКК041A041A041AКК("", '\u0089', '\u0000') + object_
        }

        if (matchesHeader(SeosApduFactory.putDataCommand(), cmd)) {
            // This is empty when no object could be read, in which case no data part is appended.
            val seosObjectString = describeSeosObject(cmd)
            var dataStr = ""
            if (seosObjectString.isNotEmpty()) {
                dataStr = uugugg.bК041A041A041A041AКК("", '\u008b', '\u00b7', '\u0003') + seosObjectString
            }
            return chained + uugugg.bКК041A041A041AКК("", '\\', '\u0000') + dataStr
        }

        if (matchesHeader(SeosApduFactory.amrCommand(), cmd)) {
            return chained + uugugg.bКК041A041A041AКК("", '\u00d3', '\u0002') + HexUtils.toHex(cmd.data)
        }

        if (matchesHeader(SeosApduFactory.removeApplicationCommand(app), cmd)) {
            return chained + uugugg.bКК041A041A041AКК("", '\u00b2', '\u0000') + describeTlvObjects(cmd.data)
        }

        if (matchesHeader(SeosApduFactory.getResponseCommand(StatusWord.BYTES_REMAINING), cmd)) {
            var expectedLength = ""
            // le is optional; the expected length appears only when the command carries one.
            if (cmd.le != null) {
                expectedLength = String.format(uugugg.bК041A041A041A041AКК("", '\u0092', 'h', '\u0003'), cmd.le)
            }
            return chained + uugugg.bКК041A041A041AКК("", 'f', '\u0000') + expectedLength
        }

        // These five checks compare the whole header with no three-byte fallback, so a command
        // that differs from the reference only in its fourth byte does not match here.
        if (matchesFullHeader(SeosApduFactory.activateAdfCommand(app.seosData(), false), cmd)) {
            return chained + uugugg.bК041A041A041A041AКК("", '\u0011', '\u00ba', '\u0001') + describeTlvObjects(cmd.data)
        }
        if (matchesFullHeader(SeosApduFactory.activateGlobal(), cmd)) {
            return chained + uugugg.bК041A041A041A041AКК("", '\u0019', 'L', '\u0000')
        }
        if (matchesFullHeader(SeosApduFactory.activateGlobalOneTime(), cmd)) {
            return chained + uugugg.bКК041A041A041AКК("", '\u0097', '\u0004')
        }
        if (matchesFullHeader(SeosApduFactory.deactivateAdfCommand(app.seosData(), false), cmd)) {
            return chained + uugugg.bКК041A041A041AКК("", '$', '\u0002') + describeTlvObjects(cmd.data)
        }
        if (matchesFullHeader(SeosApduFactory.deactivateGlobalCommand(), cmd)) {
            return chained + uugugg.bКК041A041A041AКК("", '\u0016', '\u0004')
        }

        if (matchesHeader(SeosApduFactory.akeCommand(adfId), cmd)) {
            val tlv = parseTlv(cmd)
            var terminalInfo = ""
            // Both tags are required. Each value is shown as its first 16 hex digits, which is 8
            // bytes. A value shorter than 8 bytes makes substring throw, and formatCommand then
            // returns its fallback for the whole command.
            if (tlv != null && tlv.hasTag(SeosTag(0xA0)) && tlv.hasTag(TlvSet.TAG_ONE)) {
                val certRef = tlv.getValue(SeosTag(0xA0))
                val plateInfo = tlv.getValue(TlvSet.TAG_ONE)
                val certRefStr = HexUtils.toHex(certRef)
                val plateInfoStr = HexUtils.toHex(plateInfo)
                terminalInfo = uugugg.bК041A041A041A041AКК("", '\u00c8', 'L', '\u0001') +
                    certRefStr.substring(0, 16) +
                    uugugg.bК041A041A041A041AКК("", ')', '\u00ea', '\u0003') +
                    plateInfoStr.substring(0, 16) +
                    uugugg.bК041A041A041A041AКК("", '\u00c1', '$', '\u0001')
            }
            return String.format(uugugg.bК041A041A041A041AКК("", '0', '8', '\u0001'), chained, terminalInfo, cmd.header[3])
        }

        if (matchesHeader(SeosApduFactory.generalAuthenticateEcc(adfId), cmd)) {
            val tlv = parseTlv(cmd)
            var terminalInfo = ""
            if (tlv != null) {
                // TAG_ONE is checked before GENERAL_AUTH_TAG, so data holding both is described by
                // TAG_ONE alone. The same 16-digit cut, and its failure on short values, apply.
                if (tlv.hasTag(TlvSet.TAG_ONE)) {
                    val nisTerminal = tlv.getValue(TlvSet.TAG_ONE)
                    val nisTerminalStr = HexUtils.toHex(nisTerminal)
                    terminalInfo = uugugg.bКК041A041A041AКК("", '\u00cb', '\u0001') +
                        nisTerminalStr.substring(0, 16) + uugugg.bКК041A041A041AКК("", '\u0018', '\u0004')
                } else if (tlv.hasTag(TlvSet.GENERAL_AUTH_TAG)) {
                    val isTerminal = tlv.getValue(TlvSet.GENERAL_AUTH_TAG)
                    val isTerminalStr = HexUtils.toHex(isTerminal)
                    terminalInfo = uugugg.bКК041A041A041AКК("", '\u0017', '\u0001') +
                        isTerminalStr.substring(0, 16) +
                        uugugg.bК041A041A041A041AКК("", 'N', '\u00a9', '\u0001')
                }
            }
            return String.format(uugugg.bК041A041A041A041AКК("", '\u00ab', 'i', '\u0003'), chained, terminalInfo, cmd.header[3])
        }

        if (matchesHeader(SeosApduFactory.generalAuthenticateEccTerminalMode(adfId), cmd)) {
            val tlv = parseTlv(cmd)
            var terminalInfo = ""
            if (tlv != null) {
                val data =  cmd.data
                // An exact match of the whole data field against a fixed hex string takes priority
                // over the tag checks. It is only reached when the data also parsed as a TlvSet.
                if (uugugg.bКК041A041A041AКК("", '\u008d', '\u0005') == HexUtils.toHex(data)) {
                    terminalInfo = uugugg.bК041A041A041A041AКК("", 'K', '\u00b1', '\u0003');
                }else if (tlv.hasTag(TlvSet.TAG_ONE)) {
                    val challenge = tlv.getValue(TlvSet.TAG_ONE)
                    val challengeStr = HexUtils.toHex(challenge)
                    terminalInfo = uugugg.bКК041A041A041AКК("", '\u0018', '\u0005') +
                        challengeStr.substring(0, 16) +
                        uugugg.bКК041A041A041AКК("", 'h', '\u0005')
                } else if (tlv.hasTag(TlvSet.GENERAL_AUTH_TAG)) {
                    val response = tlv.getValue(TlvSet.GENERAL_AUTH_TAG)
                    val responseStr = HexUtils.toHex(response)
                    terminalInfo = uugugg.bКК041A041A041AКК("", '\u00f5', '\u0001') +
                        responseStr.substring(0, 16) +
                        uugugg.bКК041A041A041AКК("", '\u0002', '\u0005')
                }
            }
            return String.format(uugugg.bКК041A041A041AКК("", '\u00f6', '\u0000'), chained, terminalInfo, cmd.header[3])
        }

        if (matchesHeader(SeosApduFactory.adminSelectAdfCommand(adfNames), cmd)) {
            return chained + uugugg.bК041A041A041A041AКК("", 'Z', '\u007f', '\u0001') + describeTlvObjects(cmd.data)
        }
        if (matchesHeader(SeosApduFactory.clearFileSystemCommand(), cmd)) {
            return chained + uugugg.bК041A041A041A041AКК("", 'b', '\u00b1', '\u0002')
        }
        if (matchesHeader(SeosApduFactory.initializeFileSystemCommand(byteArrayOf()), cmd)) {
            return chained + uugugg.bК041A041A041A041AКК("", 'T', '\u00b1', '\u0003') + HexUtils.toHex(cmd.data)
        }
        // When no reference matched, the full command in hex is appended.
        return chained + uugugg.bКК041A041A041AКК("", '\u00aa', '\u0000') + cmd.toHexString()
    }

    private fun parseTlv(cmd: ApduCommand): TlvSet? {
        // Any Exception from TlvSet.parse is swallowed and reported as null, so callers treat
        // unparseable data like absent data.
        if (hasNonEmptyData(cmd)) {
            try {
                return TlvSet.parse(cmd.data)
            } catch (ignored: Exception) {
            }
        }
        return null
    }

    private fun describeSeosObject(cmd: ApduCommand): String {
        val object_ = readSeosObject(cmd)
        if (object_ != null) {
            // Only the first object in the data is read, and its tag and hex value fill the format
            // pattern.
            return String.format(uugugg.bКК041A041A041AКК("", '\u00ae', '\u0000'), object_.seosTag().tag(), HexUtils.toHex(object_.seosData()))
        }
        return ""
    }

    private fun readSeosObject(cmd: ApduCommand): SeosObject? {
        if (hasNonEmptyData(cmd)) {
            try {
                // Only IOException is swallowed here; other exceptions from reading reach the
                // catch in formatCommand.
                return SeosInputStream(cmd.data).readObject()
            } catch (ignored: IOException) {
            }
        }
        return null
    }

    private fun hasNonEmptyData(cmd: ApduCommand): Boolean {
        // This is true only for a present, non-empty data field. Both parse helpers and the
        // get-data branch check it before touching the bytes.
        return cmd.data != null && cmd.data!!.isNotEmpty()
    }

    /**
     * Compares command headers, falling back to the first three header bytes.
     */
    private fun matchesHeader(knownCommand: ApduCommand, targetCommand: ApduCommand): Boolean {
        // The reference is copied without data, using the target's secure-messaging and chaining
        // flags. Its header is thus built under the same flags as the target's before the
        // comparison.
        val knownCopy = knownCommand.copyWithoutData(
            targetCommand.usesSecureMessaging(),
            targetCommand.isChained
        )
        val knownHeader = knownCopy.header
        val targetHeader = targetCommand.header
        if (targetHeader.contentEquals(knownHeader)) {
            return true
        }
        // If the full headers differ, a match on the first three bytes is enough: 80 CA 01 02
        // against 80 CA 01 07 returns true. The indexing expects both headers to have at least
        // three bytes.
        val known3Bytes = byteArrayOf(
            knownHeader[0],
            knownHeader[1],
            knownHeader[2]
        )
        val target3Bytes = byteArrayOf(
            targetHeader[0],
            targetHeader[1],
            targetHeader[2]
        )
        return known3Bytes.contentEquals(target3Bytes)
    }

    /**
     * Compares complete command headers.
     */
    private fun matchesFullHeader(knownCommand: ApduCommand, targetCommand: ApduCommand): Boolean {
        // This builds the same flag-aligned copy as matchesHeader, but success requires every
        // header byte to be equal.
        val knownCopy = knownCommand.copyWithoutData(
            targetCommand.usesSecureMessaging(),
            targetCommand.isChained
        )
        val knownHeader = knownCopy.header
        return targetCommand.header.contentEquals(knownHeader)
    }

    /**
     * adfId, adfNames, app and emptyBytes are only passed to SeosApduFactory to build reference
     * commands. Only the headers of those commands are compared, after copyWithoutData.
     */
    private val adfId: Byte = 0x1

    private val adfNames = arrayOfNulls<ByteArray>(0)

    private val app = Oid(byteArrayOf())

    /**
     * objectTag is compared with the first data byte of a get-data command, and a match skips two
     * bytes before the hex is shown.
     */
    private val objectTag: Byte = 0x5C

    /**
     * alternateTag is checked only when the first byte is not objectTag, and a match skips one
     * byte.
     */
    private val alternateTag: Byte = 0x4D

    private val emptyBytes = byteArrayOf()

    private fun oidToString(oid: Oid): String {
        // The OID's TLV encoding is parsed by BouncyCastle's ASN1ObjectIdentifier, and its id
        // gives the dotted-decimal string.
        return ASN1ObjectIdentifier.getInstance(oid.tlvEncode()).id
    }

    private fun describeTlvObjects(bytes: ByteArray): String {
        try {
            val inputStream = SeosInputStream(bytes)
            // generateSequence ends at the first null from readObject. The sequence is lazy, so
            // reading happens inside joinToString, still within the try, which lets the
            // IOException catch apply.
            val objects = generateSequence {
                inputStream.readObject()
            }

            return objects
                .mapNotNull {
                    // Only Oid objects produce text; any other object maps to null and is dropped
                    // by mapNotNull.
                    if (it is Oid) {
                        oidToString(it)
                    } else {
                        StringBuilder(uugugg.bК041A041A041A041AКК("", '@', '\u008b', '\u0000')).append(TypeNames.typeName(it))
                        null
                    }
                }
                .joinToString(uugugg.bКК041A041A041AКК("", '0', '\u0000'))
        } catch (e: IOException) {
            // On a read error the whole result is this fixed text, even if some OIDs were read
            // before the failure.
            return uugugg.bКК041A041A041AКК("", '+', '\u0003')
        }
    }

}
