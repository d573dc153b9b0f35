/*
 * Holds an RSA key as two separately stored big-integer parts, exponent and modulus. They are
 * filled either from a Bouncy Castle RSAKeyParameters through init or by raw byte writes. Each
 * byte read and write method routes to exactly one part, and clear resets both. getParameters
 * builds an RSAKeyParameters only once isComplete sees both parts set. Key generation reuses a
 * stored exponent only for a public key.
 */
package app.codec;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * RSA key holding a modulus and an exponent. Whether the key is private is
 * taken from {@link RSAKeyParameters#isPrivate()}.
 */
public class Keys extends KeyBase implements KeyAccess, ShortIo {

  public DsaVerifierState exponent;
  public DsaVerifierState modulus;
  public boolean privateKey;

  public Keys(final boolean generate, final short keySize) {
    this.exponent = new DsaVerifierState();
    this.modulus = new DsaVerifierState();
    this.privateKey = generate;
    this.keySize = keySize;
    // The same flag sets both privateKey and the type byte, 5 when true and 4 when false.
    this.type = generate ? (byte) 5 : (byte) 4;
  }

  /**
   * Creates a new instance from the supplied {@link RSAKeyParameters}.
   */
  public Keys(final RSAKeyParameters params) {
    // The key size is the modulus bit length narrowed to short, set before init copies the modulus
    // and exponent in.
    this(params.isPrivate(), (short) params.getModulus().bitLength());
    this.init(params);
  }

  @Override
  public void init(final CipherParameters parameters) {
    this.modulus.setValue(((RSAKeyParameters) parameters).getModulus());
    this.exponent.setValue(((RSAKeyParameters) parameters).getExponent());
  }

  @Override
  public short readShortBigEndian(final byte[] dst, final short offset) {
    return this.exponent.readBytes(dst, offset);
  }

  @Override
  public short readShortLittleEndian(final byte[] dst, final short offset) {
    return this.modulus.readBytes(dst, offset);
  }

  @Override
  public void writeBytes(final byte[] b, final short offset, final short len) throws ChannelException {
    this.exponent.writeBytes(b, offset, len);
  }

  @Override
  public void writeBytesChecked(final byte[] b, final short offset, final short len) throws ChannelException {
    this.modulus.writeBytes(b, offset, len);
  }

  @Override
  public void clear() {
    this.exponent.clear();
    this.modulus.clear();
  }

  @Override
  public boolean isComplete() {
    return this.exponent.isSet() && this.modulus.isSet();
  }

  @Override
  public CipherParameters getParameters() {
    if (!this.isComplete()) {
      // Raises reason 2 when either part is still unset, before any RSAKeyParameters is built from
      // missing values.
      ChannelException.raise((short) 2);
    }
    return new RSAKeyParameters(this.privateKey, this.modulus.getValue(), this.exponent.getValue());
  }

  @Override
  public KeyGenerationParameters getKeyGenerationParameters(final SecureRandom random) {
    if (this.privateKey || !this.exponent.isSet()) {
      // no public exponent to reuse, fall back to the default one
      return newKeyGenParameters(this.keySize, random);
    } else {
      // The final argument, 80, is the prime certainty for Bouncy Castle's generator. The stored
      // public exponent is reused as e.
      return new RSAKeyGenerationParameters(this.exponent.getValue(), random, this.keySize, 80);
    }
  }

  public static KeyGenerationParameters newKeyGenParameters(final short keySize, final SecureRandom random) {
    // The default public exponent is hex 10001, that is 65537, with the same certainty of 80 as
    // the reuse path.
    return new RSAKeyGenerationParameters(new BigInteger("10001", 16), random, keySize, 80);
  }

}
