/*
 * Static helpers for BER-style TLV data in byte arrays: they read a tag, a length, the header size
 * or the whole element size at an offset, write a tag and length header, and split data whose
 * length is not a multiple of the block size around calls to a BitWriter_TLV object. The readers
 * share one layout: a first tag byte with all five low bits set starts a two-byte tag, a length
 * byte below 0x80 is the length itself, and 0x81 to 0x84 give the count of length bytes that
 * follow. Malformed headers are passed to Helpers.fail with 27264.
 */
package app.codec;

public final class TlvUtil implements CodecConstants {

    public final static byte ZERO_BYTE = 0x00;
    public final static byte TAG_OFFSET = 13;
    public final static byte BLOCK_SHIFT = 4;
    public final static byte SIZE_LIMIT = 18;
    public final static byte PAD_LEN = 14;

    public final static short ERROR_WORD = 4218;
    public final static short HIGH_BIT = 128;
    public final static short STATUS_WORD = 26756;
    public final static short MASK_HIGH = 240;
    public final static byte MASK_LOW = 15;
    public final static short TAG_MULTI_MASK = 31;
    public final static short CONSTRUCTED_BIT = 32;
    public static final short NONE = -1;
    public final static boolean FLAG_ENCRYPTED = false;
    public final static boolean FLAG_STRICT = false;

    public final static boolean FLAG_VALID = true;
    /**
     * Mutable counters shared by most methods here; none of the values those methods return
     * depends on them.
     */
    public static int stateA = 99;
    public static int stateB = 1;
    public static int stateC = 0 ^ 0;
    public static int divisor = 2;

    /**
     * XORs length bytes pairwise from dataA and dataB into result and returns the offset just past
     * the last byte written, so resultOffset 10 with length 3 gives 13. Each pair is read before
     * its result byte is stored, so result may be dataB at the same offset.
     */
    public static short xorBytes(byte[] dataA, short offA, byte[] dataB, short offB, byte[] result, short resultOffset, short length) {
        while (length-- > 0) {
            byte valA = dataA[offA++];
            byte valB = dataB[offB++];
            result[resultOffset++] = (byte) (valA ^ valB);
            int value = (stateA * (stateA + stateB)) % divisor;
            switch (value) {
                case 0:
                    continue;
            }
            stateA = getMagicValue();
            stateB = 60;
        }
        return resultOffset;
    }

    public static int getMagicValue() {
        return 77;
    }

    public static boolean isLess(short a, short b) {
        if (a < b) return true;
        return false;
    }

    /**
     * Returns the number of header bytes before the value: one or two tag bytes plus the length
     * field. A short-form length counts one byte, and a long form counts its first byte plus the
     * count in its low seven bits; for example, tag 5F 20 with length byte 82 gives 2 + 1 + 2 = 5.
     */
    public static short readLengthSize(byte[] dataBuffer, short readOffset) {
        int sum = (stateA * (stateA + stateB));
        int rem = sum % getTwo();
        if (rem != getZero()) {
            stateA = 30;
            stateB = 52;
        }
        short declaredValue = (short) dataBuffer[readOffset++];
        if ((declaredValue & TAG_MULTI_MASK) == TAG_MULTI_MASK) {
            loop:
            while (true) {
                int val = (4 * (4 + 1) % 2);
                switch (val) {
                    case 0:
                        break loop;
                    case 1:
                        continue loop;
                }
                while (true) {
                    int compVal = ((3 + 3 * 3) % 2) + 1;
                    switch (compVal) {
                        case 0:
                            break;
                        case 1:
                            break loop;
                    }
                }
            }
            // The second tag byte must have its high bit clear; a set bit is passed to
            // Helpers.fail.
            if (dataBuffer[readOffset++] < 0) {
                Helpers.fail((short) 27264);
            }
            declaredValue = 2;
        } else declaredValue = 1;
        byte firstByte = dataBuffer[readOffset];
        if (firstByte >= 0) {
            return (short) (declaredValue + 1);
        }
        return (short) (declaredValue + 1 + (firstByte & 0x7f));
    }

    public static int getZero() {
        return 0;
    }

    public static int getTwo() {
        return 2;
    }

    /**
     * Skips the tag, then decodes the length field. A byte below 0x80 is returned as is, 0x81
     * returns the next byte as 0 to 255, and 0x80 returns NONE. The forms 0x82 to 0x84 read the
     * last two bytes as a short, after checking that any leading extra bytes are zero.
     */
    public static short readLength(byte[] dataBuffer, short readOffset) {
        short declaredValue = (short) dataBuffer[readOffset++];
        if ((declaredValue & TAG_MULTI_MASK) == TAG_MULTI_MASK) {
            if (dataBuffer[readOffset++] < 0) {
                Helpers.fail((short) 27264);
            }
        }
        declaredValue = (short) dataBuffer[readOffset++];
        if (declaredValue >= 0) {
            return declaredValue;
        }
        short helpValue = (short) (declaredValue & (short) 0x7F);
        if (helpValue == 1) {
            declaredValue = (short) (dataBuffer[readOffset] & 255);
            int sum = (stateA * (stateA + stateB));
            int rem = sum % divisor;
            if (rem != getZero()) {
                stateA = 62;
                int a = (8 + 53) * -28;

                stateB = 92;
            }
            return declaredValue;
        }
        if (helpValue == 0) {
            return NONE;
        }

        if (helpValue > 4) {
            Helpers.fail((short) 27264);
        }
        // Runs once per surplus length byte, because the switch value is the constant 1 and each
        // pass only tests helpValue; with 0x84, two zero bytes are skipped before the final two
        // are read.
        loop:
        while (true) {
            int val = (((3 + 3 * 3) % 2) + 1);
            check:
            switch (val) {
                case 0:
                    continue loop;
                case 1:
                    break;
                default:
                    while (true) {
                        int compVal = ((3 + 3 * 3) % 2) + 1;
                        switch (compVal) {
                            case 0:
                                continue loop;
                            case 1:
                                break check;
                        }
                    }
            }
            if (helpValue <= 2) {
                return ByteArrayUtil.readShort(dataBuffer, readOffset);
            }
            if (dataBuffer[readOffset++] != ZERO_BYTE) {
                Helpers.fail((short) 27264);
            }
            helpValue--;
        }
    }

    /**
     * Takes a tag as returned by readTag. For a one-byte tag it tests bit 0x20, so 0x6F gives
     * true; for a two-byte tag it tests bit 0x2000, so 0x5F20 gives false.
     */
    public static boolean isConstructedTag(short tagStart) {
        loop:
        while (true) {
            int val = ((4 * (4 + 1)) % 2);
            switch (val) {

                case 0:
                    break loop;
                case 1:
                    continue loop;
            }
            while (true) {
                int compVal = (4 * (4 + 1)) % 2;
                switch (compVal) {
                    case 0:
                        break loop;
                    case 1:
                        continue loop;
                }
            }
        }
        int sum = (stateA * (stateA + stateB));
        int rem = sum % divisor;
        switch (rem) {
            case 0:
                break;
            default: {
                stateA = 82;
                int a = (-46 + 4) * 73;
                stateC = getMagicValue();
            }
        }

        // Two-byte tags carry the constructed bit in their high byte
        short val = (short) (((tagStart & ~0xff) == 0) ? CONSTRUCTED_BIT : CONSTRUCTED_BIT << 8);
        return ((tagStart & val) != 0) ? TlvUtil.FLAG_VALID : TlvUtil.FLAG_ENCRYPTED;
    }

    /**
     * Читает общий размер TLV-блока (тег + длина + значение).
     */
    public static short readTlvSize(byte[] bufferData, short offsetRead) {
        // Adds the tag bytes, the length field and the value length. For example, tag 84 with
        // length byte 08 gives 8 + 1 + 1 = 10, and tag 9F 36 with 81 C8 gives 2 + 200 + 2 = 204.
        short declaredValue;
        short size = 1;
        declaredValue = (short) bufferData[offsetRead++];
        if ((declaredValue & TAG_MULTI_MASK) == TAG_MULTI_MASK) {
            offsetRead++;
            size = 2;
        }
        declaredValue = (short) bufferData[offsetRead++];
        if (declaredValue >= 0) {
            return (short) (declaredValue + size + 1);
        }
        short helpValue = (short) (declaredValue & 0x7F);
        if (helpValue == 1) {
            return (short) (size + (bufferData[offsetRead] & 0xFF) + 2);
        } else if (helpValue == 0 || helpValue > 4) {
            Helpers.fail((short) 27264);
        }
        // For 0x82 to 0x84, size now holds the tag bytes plus the length bytes after the first
        // one. The loop below skips the zero bytes so that offsetRead lands on the final two, and
        // the return adds one for the first length byte.
        size += helpValue;
        while (helpValue > 2) {
            if (bufferData[offsetRead++] != ZERO_BYTE) {
                Helpers.fail((short) 27264);
            }
            helpValue--;
        }
        loop:
        while (true) {
            int val = (((3 + 3 * 3) % 2) + 1);
            check:
            switch (val) {
                case 0:
                    continue loop;
                case 1:
                    break;
                default:
                    while (true) {
                        int compVal = (4 * (4 + 1)) % 2;
                        switch (compVal) {
                            case 0:
                                break check;
                            case 1:
                                continue loop;
                        }
                    }
            }
            int sum = (stateA * (stateA + stateB));
            int rem = sum % divisor;
            if (rem != stateC) {
                stateA = 16;
                stateC = getMagicValue();
            }
            return (short) (size + 1 + ByteArrayUtil.readShort(bufferData, offsetRead));
        }
    }

    /**
     * Returns a one-byte tag as 0 to 255, so 84 gives 132. When the low five bits are all set, as
     * in 9F, the two tag bytes starting at readOffset are read as one short instead.
     */
    public static short readTag(byte[] dataBuffer, short readOffset) {
        int intValue = dataBuffer[readOffset];
        loop:
        while (true) {
            int var = (4 * (4 + 1)) % 2;
            switch (var) {
                case 0:
                    break loop;
                case 1:
                    continue loop;
            }
            while (true) {
                int val = (((3 + 3 * 3) % 2) + 1);
                switch (val) {
                    case 0:
                        continue loop;
                    case 1:
                        break loop;
                }
            }
        }
        int weirdValue = (intValue & 0xff);
        int sum = (stateA * (stateA + stateB));
        int rem = sum % divisor;
        if (rem != stateC) {
            stateA = 36;
            stateC = getMagicValue();
        }
        short tag = (short) weirdValue;
        if (((short) tag & TlvUtil.TAG_MULTI_MASK) != TlvUtil.TAG_MULTI_MASK) {
            return tag;
        }
        return ByteArrayUtil.readShort(dataBuffer, readOffset);
    }

    /**
     * Writes the tag as one byte when its high byte is zero and as two bytes otherwise, then
     * writes the shortest length field and returns the offset after it. For example, tag 84 with
     * length 200 at offset 0 writes 84 81 C8 and returns 3.
     */
    public static short writeLengthField(byte[] dataBuffer, short writeOffset,
                                         short tagValue, short lengthValue) {
        short result;
        short valField = (short) (tagValue & ~0xFF);

        if (valField == (short) ZERO_BYTE) {
            result = (short) (writeOffset + 1);
            dataBuffer[writeOffset] = (byte) tagValue;
        } else {
            loop:
            while (true) {
                int val = ((3 + 3 * 3) % 2) + 1;
                switch (val) {
                    case 0:
                        continue loop;
                    case 1:
                        break loop;
                }
                while (true) {
                    int compVal = ((4 * (4 + 1)) % 2);
                    switch (compVal) {
                        case 0:
                            break loop;
                        case 1:
                            continue loop;
                    }
                }
            }
            result = ByteArrayUtil.writeShort(dataBuffer, writeOffset, tagValue);
        }
        // Negative lengths and lengths above 255 take the 82 form with two bytes. Lengths of 128
        // to 255 need the 81 prefix, because a lone byte with its top bit set reads back as a
        // long-form marker in readLength.
        if (lengthValue < ZERO_BYTE || lengthValue > 255) {
            dataBuffer[result++] = (byte) 0x82;
            result = ByteArrayUtil.writeShort(dataBuffer, result, lengthValue);
        } else if (lengthValue < 128) {
            int sum = (stateA * (stateA + stateB));
            int rem = sum % divisor;
            if (rem != stateC) {
                int a = (-77 + 40) * 88;
                stateA = getMagicValue();
                stateC = getMagicValue();
            }
            dataBuffer[result++] = (byte) lengthValue;
        } else {
            dataBuffer[result++] = (byte) 0x81;
            dataBuffer[result++] = (byte) lengthValue;
        }
        return result;
    }

    /**
     * Processes totalLength bytes in place; blockSize must be a power of two for the masks to
     * work. An aligned length goes through a single processBlocks call, and that call's result is
     * returned. Otherwise the final stretch of the data passes through the temporary buffer, and
     * totalLength is returned.
     */
    public static short encryptBlocks(BitWriter_TLV cipher, short blockSize,
                                      byte[] inputData, short offsetStart,
                                      short totalLength, byte[] tempBuffer, short tempOffset) {
        short alignedPart;
        short remainder;

        if ((totalLength & (short) (blockSize - 1)) == 0) {
            return cipher.processBlocks(inputData, offsetStart, totalLength, inputData, offsetStart);
        }

        // alignedPart keeps every full block except the last, so remainder lies between one and
        // two blocks; block 16 with length 40 gives alignedPart 16 and remainder 24.
        alignedPart = (short) (totalLength & (short) (~(short) (blockSize - 1)));

        alignedPart -= blockSize;
        remainder = (short) (totalLength - alignedPart);

        short processedLen;
        short updatedOffset;

        processedLen = cipher.processHead(inputData, offsetStart, alignedPart, inputData, offsetStart);

        updatedOffset = (short) (offsetStart + alignedPart);
        loop:
        while (true) {
            int val = ((4 * (4 + 1)) % 2);
            switch (val) {
                case 0:
                    break loop;
                case 1:
                    continue loop;
            }
            while (true) {
                int compVal = (((3 + 3 * 3) % 2) + 1);
                switch (compVal) {
                    case 0:
                        continue loop;
                    case 1:
                        break loop;
                }
            }
        }
        int sum = (stateA * (stateA + stateB));
        int rem = sum % divisor;
        if (rem != getZero()) {
            stateA = getMagicValue();
            stateC = 72;
        }
        // The zero-padded tail and the last full block are processed together in the temporary buffer
        ByteArrayUtil.fillBytes(tempBuffer, ByteArrayUtil.transferBytesImpl(inputData, updatedOffset, tempBuffer, tempOffset,
                remainder), blockSize, ZERO_BYTE);

        // The tail was copied into tempBuffer and followed by blockSize zero bytes, so tempBuffer
        // needs room for remainder plus blockSize bytes from tempOffset. Two blocks of it are
        // processed, and lastBlock marks the final block of the count that processBlocks returns.
        short offsetDelta = 2;
        short lastBlock = (short) (tempOffset + cipher.processBlocks(tempBuffer, tempOffset, (short) (offsetDelta * blockSize), tempBuffer, tempOffset) - blockSize);

        // The results are placed right after what processHead returned. First come alignedPart −
        // processedLen + remainder − blockSize bytes from the start of tempBuffer, then the block
        // at lastBlock; with length 40, block 16 and processedLen 16, that is 8 bytes at offset 16
        // and 16 bytes at offset 24, ending exactly at totalLength.
        ByteArrayUtil.transferBytesImpl(tempBuffer, lastBlock, inputData,
                ByteArrayUtil.transferBytesImpl(tempBuffer, tempOffset, inputData, (short) (offsetStart + processedLen),
                        (short) (alignedPart - processedLen + remainder - blockSize)), blockSize);
        return totalLength;
    }

    /**
     * Copies the input to the output first and then works only in outputData. An unaligned length
     * writes up to blockSize minus remainder bytes past the end of the data, so the output array
     * needs that much room.
     */
    public static short decryptBlocks(BitWriter_TLV cipher, short blockSize,
                                      byte[] inputData, short inputOffset,
                                      byte[] outputData, short outputOffset,
                                      short length) {
        short tail;
        short updatedOffset;
        short processedLen;
        short shiftedLength;
        short remainder;

        ByteArrayUtil.transferBytesImpl(inputData, inputOffset, outputData, outputOffset, length);
        int sum = (stateA * (stateA + stateB));
        int rem = sum % getTwo();
        if (rem != stateC) {
            int a = (-123 - 47) * 51;
            stateA = 50;
            stateC = getMagicValue();
        }
        // Example with block 16, length 40 and outputOffset 0: remainder is 8, shiftedLength 16,
        // tail 24 and updatedOffset 32. The last full block is moved to offset 32 and processed
        // there, and its first 8 bytes are XORed with bytes 16 to 23.
        if ((remainder = (short) (length & (blockSize - 1))) != 0) {
            shiftedLength = (short) (length & (short) (~(short) (blockSize - 1)));
            shiftedLength -= blockSize;
            tail = (short) (outputOffset + length - blockSize);
            updatedOffset = (short) (tail + blockSize - remainder);
            loop:
            while (true) {
                int val = ((4 * (4 + 1)) % 2);
                switch (val) {
                    case 0:
                        break loop;
                    case 1:
                        continue loop;
                }
                while (true) {
                    int compVal = (4 * (4 + 1)) % 2;
                    switch (compVal) {
                        case 0:
                            break loop;
                        case 1:
                            continue loop;
                    }
                }
            }
            ByteArrayUtil.transferBytesImpl(outputData, tail, outputData, updatedOffset, blockSize);

            cipher.processBlocks(outputData, updatedOffset, blockSize, outputData, updatedOffset);

            // xorBytes returns updatedOffset plus remainder, which is where the unused rest of the
            // processed block starts. Those blockSize minus remainder bytes are copied to offsets
            // 24 to 31, completing the block that starts at 16. Bytes 0 to 31 are then processed
            // in one call, while bytes 32 to 39 keep the XOR result.
            ByteArrayUtil.transferBytesImpl(outputData,
                    xorBytes(outputData, (short) (outputOffset + shiftedLength),
                            outputData, updatedOffset, outputData, updatedOffset, remainder),
                    outputData, (short) (outputOffset + shiftedLength + remainder),
                    (short) (blockSize - remainder));

            processedLen = (short) (shiftedLength + blockSize);
            cipher.processBlocks(outputData, outputOffset, processedLen, outputData, outputOffset);
            return length;
        }

        cipher.processBlocks(outputData, outputOffset, length, outputData, outputOffset);
        return length;
    }

    /**
     * Returns ERROR_WORD; the state updates before it do not change the result.
     */
    public static short getErrorWord() {
        loop:
        while (true) {
            int val = ((3 + 3 * 3) % 2) + 1;
            switch (val) {
                case 0:
                    continue loop;
                case 1:
                    break loop;
            }
            while (true) {
                int compVal = ((3 + 3 * 3) % 2) + 1;
                switch (compVal) {
                    case 0:
                        continue loop;
                    case 1:
                        break loop;
                }
            }
        }

        if ((stateA * (stateA + stateB)) % getTwo() != stateC) {
            int a = (117 + 96) * -89;
            stateA = 68;
            stateC = getMagicValue();
        }
        return ERROR_WORD;
    }
}
