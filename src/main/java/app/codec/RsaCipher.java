/*
 * Wraps a raw Bouncy Castle RSA engine as a buffered single-block cipher. init binds it to a
 * complete KeyBlock and sizes a buffer to the engine's input block. update appends input bytes to
 * that buffer, and doFinal runs the engine over the whole buffer and copies the result to out.
 * Calls go init, then any update calls, then doFinal; update and doFinal raise reason 4 before
 * init. process raises reason 1 unconditionally.
 */
package app.codec;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;

public class RsaCipher extends BitWriter {

  public byte mode;
  public AsymmetricBlockCipher cipher;
  public BlockCipherPadding padding;
  public boolean initialized;
  public byte[] buffer;
  public short bufferLength;

  public RsaCipher(final byte cipherType) {
    this.mode = cipherType;
    // Only type 12 selects an engine, and it leaves padding null, so doFinal requires a completely
    // filled buffer.
    switch (cipherType) {
    case 12:
      this.cipher = new RSAEngine();
      this.padding = null;
      break;
    default:
      ChannelException.raise((short) 3);
    }

  }

  @Override
  public void init(final Block params, final byte cipherMode) throws ChannelException {

    if (params == null) {
      ChannelException.raise((short) 2);
    }
    if (!params.isComplete()) {
      ChannelException.raise((short) 2);
    }
    if (!(params instanceof KeyBlock)) {
      ChannelException.raise((short) 1);
    }
    final KeyBlock keyParams = (KeyBlock) params;
    // A mode of 2 sets Bouncy Castle's forEncryption flag, and any other mode initializes for
    // decryption. This choice changes the engine's input block size and so the buffer length.
    this.cipher.init(cipherMode == 2, keyParams.getParameters());
    this.buffer = ShortArrays.newBuffer((short) this.cipher.getInputBlockSize(), (byte) 2);
    this.bufferLength = 0;
    this.initialized = true;

  }

  @Override
  public void process(final Block params, final byte cipherMode, final byte[] input, final short inOff,
      final short inLength) throws ChannelException {
    ChannelException.raise((short) 1);

  }

  @Override
  public byte getMode() {
    return this.mode;
  }

  @Override
  public short doFinal(final byte[] input, final short inOffset, final short inLength, final byte[] out,
      final short outOffset) throws ChannelException {
    if (!this.initialized) {
      ChannelException.raise((short) 4);
    }
    // Checks for room for a full output block before buffering, so the copy after processing has
    // space.
    if (out.length - outOffset < this.cipher.getOutputBlockSize()) {
      ChannelException.raise((short) 5);
    }
    this.update(input, inOffset, inLength, out, outOffset);
    // With no padding, a partly filled buffer raises reason 5. For example, encrypting with a
    // 1024-bit key gives a 127-byte input block, so exactly 127 bytes must have been buffered.
    if (this.bufferLength < this.cipher.getInputBlockSize() && this.padding == null) {
      ChannelException.raise((short) 5);
    } else if (this.bufferLength < this.cipher.getInputBlockSize()) {
      this.padding.addPadding(this.buffer, this.bufferLength);
    }
    try {
      final byte[] counter = this.cipher.processBlock(this.buffer, 0, (short) this.buffer.length);
      return ByteArrayUtil.transferBytesImpl(counter, (short) 0, out, outOffset, (short) counter.length);
    } catch (final InvalidCipherTextException e) {
      ChannelException.raise((short) 5);
      return -1;
    }

  }

  @Override
  public short update(final byte[] input, final short inOffset, final short inLength, final byte[] out,
      final short outOffset) throws ChannelException {
    if (!this.initialized) {
      ChannelException.raise((short) 4);
    }

    // Rejects input that would overflow the fixed buffer. bufferLength only grows here and is
    // reset to zero only by init.
    if (inLength > this.buffer.length - this.bufferLength) {
      ChannelException.raise((short) 5);
    }
    this.bufferLength += ByteArrayUtil.transferBytesImpl(input, inOffset, this.buffer, this.bufferLength, inLength);
    return this.bufferLength;
  }

}
