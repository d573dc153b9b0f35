/*
 * Verifies DSA signatures by feeding input to a DsaVerifierState that holds the public value Y,
 * while the base class keeps the domain parameters. Build it from DSAPublicKeyParameters, or build
 * it from a scheme number and then call initVerifier, before calling updateVerifier and verify.
 * isInitialized requires both parts to be ready.
 */
package app.codec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

public class DsaPublicKeyVerifier extends DsaSignerBase implements Verifier {
    public DsaVerifierState signer = new DsaVerifierState();

    /**
     * Passes 7 and the scheme to the base; the signer has no public value until initVerifier runs.
     */
    public DsaPublicKeyVerifier(short pkiScheme) {
        super((byte) 7, pkiScheme);
    }

    public DsaPublicKeyVerifier(DSAPublicKeyParameters keyParameters) {
        super(keyParameters);
        initVerifier(keyParameters);
    }

    @Override
    public void initVerifier(CipherParameters keyParameters) {
        // Any other CipherParameters type fails this cast with ClassCastException.
        this.signer.setPublicValue(((DSAPublicKeyParameters) keyParameters).getY());
    }

    @Override
    public void updateVerifier(byte[] input, short offset, short length) throws ChannelException {
        this.signer.update(input, offset, length);
    }

    @Override
    public short verify(byte[] signature, short offset) {
        return this.signer.verify(signature, offset);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized() && this.signer.isInitialized();
    }

    @Override
    public void reset() {
        super.reset();
        this.signer.reset();
    }

    @Override
    public CipherParameters getPublicKeyParameters() {
        // Rebuilds the key from the signer's Y and the base key's domain parameters; throwIt is
        // called with code 2 when either part is uninitialized.
        if (!isInitialized()) {
            ChannelException.throwIt((short) 2);
        }
        return new DSAPublicKeyParameters(this.signer.getPublicValue(), ((DSAKeyParameters) super.getPublicKeyParameters()).getParameters());
    }
}
