/*
 * Big-endian byte and short helpers that take short offsets and, for the copy, fill and write
 * operations, return the offset just past the bytes they touched.
 */
package app.codec;

public class ByteArrayUtil {
   public static final short transferBytes(byte[] source, short sourceOffset, byte[] target, short targetOffset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException, CodecException {
      return transferBytesImpl(source, sourceOffset, target, targetOffset, length);
   }

   /**
    * Bytes are first copied into a temporary array, so overlapping ranges in one array still
    * receive the original source bytes; a negative length fails when allocating that array.
    */
   public static final short transferBytesImpl(byte[] source, short sourceOffset, byte[] target, short targetOffset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException {
      // Copy through a temporary buffer, which is wiped afterwards
      byte[] tmp = new byte[length];
      int j = 0;
      int end = sourceOffset + length;

      for (int i = sourceOffset; i < end; ++i) {
          tmp[j] = source[i];
          ++j;
      }

      int t = targetOffset;

      for (int i = 0; i < length; ++i) {
          target[t] = tmp[i];
          // Each temporary byte is zeroed right after it is written out, so the copy leaves no
          // data in the buffer.
          tmp[i] = 0;
          ++t;
      }

      return (short) (targetOffset + length);
   }

   public static final short fillBytes(byte[] bytes, short offset, short length, byte value) throws ArrayIndexOutOfBoundsException, NullPointerException {
      if (length < 0) {
         throw new ArrayIndexOutOfBoundsException();
      }
      // The loop counts length down to zero while advancing offset, so the return value is the
      // final offset; offset 4, length 3 returns 7.
      for (;length > 0; --length) {
         bytes[offset++] = value;
      }
      return (short)(offset + length);
   }

   /**
    * Compares byte by byte as signed values and returns -1, 0 or 1 at the first difference; 0x7F
    * against (byte)0x80, which is -128, gives 1.
    */
   public static final byte compareBytes(byte[] base, short baseIndex, byte[] pattern, short patternIndex, short length) throws ArrayIndexOutOfBoundsException, NullPointerException {
      if (length < 0) {
         throw new ArrayIndexOutOfBoundsException();
      }
      for (short i = 0; i < length; i++) {
         if (base[baseIndex + i] != pattern[patternIndex + i]) {
            return (byte) (base[baseIndex + i] < pattern[patternIndex + i] ? -1 : 1);
         }
      }
      return 0;
   }

   public static final short combineBytes(byte high, byte low) {
      // The low byte is masked so it is not sign-extended; high 0x01 with low (byte)0xFF gives
      // 0x01FF (511), where without the mask 256 + (-1) would give 255.
      return (short)(((short)(high) << 8) + ((short)(low) & 0xFF));
   }

   public static final short readShort(byte[] buffer, short offset) throws ArrayIndexOutOfBoundsException, NullPointerException {
      return (short)(((short)buffer[offset] << 8) + ((short)buffer[offset + 1] & 0xFF));
   }

   /**
    * Stores the high byte first, then the low byte, and returns offset + 2.
    */
   public static final short writeShort(byte[] buffer, short offset, short value) throws CodecException, ArrayIndexOutOfBoundsException, NullPointerException {
      buffer[offset] = (byte)(value >> 8);
      buffer[offset + 1] = (byte)(value);
      return (short)(offset + 2);
   }
}
