/*
 * Computes a 32-bit shift-register checksum over bytes. update folds input into a four-byte state
 * and loadState can preset that state. doFinal absorbs a last chunk, inverts the state, copies it
 * out and clears it.
 */
package app.codec;

public class Crc16Checksum
  extends BaseChecksum
{
  public static final byte BLOCK_SIZE = 4;
  private byte[] state;
  private final byte[] emptyBuffer = new byte[0];
  

  public Crc16Checksum()
  {
    this.state = ShortArrays.createArray((short)4, (byte)2);
  }
  

  @Override
  public byte getCipherId()
  {
    return 2;
  }
  

  @Override
  public void loadState(byte[] data, short offset, short length)
    throws ChannelException
  {
    // Only a full four-byte state is accepted; other lengths go to ChannelException.throwLength.
    if (length != 4) {
      ChannelException.throwLength((short)1);
    }
    ByteArrayUtil.transferBytesImpl(data, offset, this.state, (short)0, length);
  }
  

  @Override
  public short doFinal(byte[] data, short offset, short length, byte[] resultBuffer, short resultOffset)
  {
    update(data, offset, length);
    for (short i = 0; i < 4; i = (short)(i + 1)) {
      byte[] buffer = this.state; buffer[i] = ((byte)(buffer[i] ^ 0xFFFFFFFF));
    }
    ByteArrayUtil.transferBytes(this.state, (short)0, resultBuffer, resultOffset, (short)4);
    // After this the state is all zero, so the next message starts from zero unless loadState runs
    // first.
    ByteArrayUtil.fillBytes(this.state, (short)0, (short)4, (byte)0);
    return 4;
  }
  

  @Override
  public void update(byte[] data, short offset, short length)
  {
    processBlock(data, offset, length);
  }
  
  // Bitwise shift-register update of the 32-bit state kept as two 16-bit halves.
  private void processBlock(byte[] data, short offset, short length)
  {
    short sr0 = ByteArrayUtil.readShort(this.state, (short)0);
    short sr1 = ByteArrayUtil.readShort(this.state, (short)2);
    
    short b0 = ByteArrayUtil.readShort(this.emptyBuffer, (short)0);
    short b1 = ByteArrayUtil.readShort(this.emptyBuffer, (short)2);
    

    for (short i = offset; i < (short)(offset + length); i = (short)(i + 1)) {
      // The cast keeps the byte in the high eight bits, e.g. 0x80 gives 0x8000, so bit 15 holds
      // the next data bit, most significant first.
      short dc = (short)(data[i] << 8);
      
      for (short j = 0; j < 8; j = (short)(j + 1))
      {
        if (((sr0 ^ dc) & 0x8000) != 0)
        {
          short tb0 = shiftLeft(sr0);
          // Bit 15 of the lower half carries into bit 0 of the upper half, giving one 32-bit left
          // shift.
          boolean carry = (sr1 & 0x8000) != 0;
          short tb1 = shiftLeft(sr1);
          if (carry) {
            tb0 = (short)(tb0 + 1);
          }
          sr0 = (short)(tb0 ^ b0);
          sr1 = (short)(tb1 ^ b1);
        }
        else
        {
          short tb0 = shiftLeft(sr0);
          boolean carry = (sr1 & 0x8000) != 0;
          short tb1 = shiftLeft(sr1);
          if (carry) {
            tb0 = (short)(tb0 + 1);
          }
          sr0 = tb0;
          sr1 = tb1;
        }
        dc = (short)(dc << 1);
      }
    }
    ByteArrayUtil.writeShort(this.state, (short)2, sr1);
    ByteArrayUtil.writeShort(this.state, (short)0, sr0);
  }
  

  public short shiftLeft(short b)
  {
    // The cast drops the bit shifted out, e.g. 0x8001 becomes 0x0002.
    return (short)(b << 1);
  }
}
